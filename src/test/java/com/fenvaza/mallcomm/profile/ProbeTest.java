package com.fenvaza.mallcomm.profile;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.moremenu.MoreMenuFragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ProbeTest extends AppTest {
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    static void dump(View v, String ind) {
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + (v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "") + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.getVisibility() != 0 ? " vis=" + v.getVisibility() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("afterLogin", true)).setup().get();
        waitFor(() -> find(main.getWindow().getDecorView(), "More") != null);
        ((View) find(main.getWindow().getDecorView(), "More").getParent()).performClick();
        try { waitFor(() -> find(main.getWindow().getDecorView(), "Settings") != null); } catch (Throwable t) { t.printStackTrace(System.out); }
        dump(main.getWindow().getDecorView(), "");
    }
}
