package com.fenvaza.mallcomm.profile;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.Helpers.NavigationManager;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ProbeTest extends AppTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        Intent i = new Intent().putExtra("after_login", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> NavigationManager.getInstance() != null);
        System.out.println("NAV ok");
    }
}
