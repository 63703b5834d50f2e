/*
 * Base class for tests that begin on the More tab. openMoreTab logs in, builds MainActivity with
 * the afterLogin extra, opens the tab and waits for its menu. It stores the activity in main,
 * which find, click and tap all rely on, so it must run first. Views are found by exact visible
 * text through a depth-first walk of the window's view tree.
 */
package com.fenvaza.mallcomm.profile;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MainActivity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

/** The More tab of the main screen after a login, and taps on what it shows. */
public abstract class MoreTabTest extends AppTest {

    protected MainActivity main;

    protected MainActivity openMoreTab(String email, String password) throws Exception {
        loginAs(email, password);
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("afterLogin", true)).setup().get();
        waitFor(() -> find("More") != null);
        click("More");
        // The Invite staff row is taken as the sign that the tab's menu has loaded.
        waitFor(() -> find("Invite staff") != null);
        return main;
    }

    protected View find(String text) {
        return find(main.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        // Depth-first in child order: returns the first TextView whose text equals the argument
        // exactly, or null when none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the row or tab that shows this text. */
    protected void click(String text) throws Exception {
        View v = find(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        waitFor(() -> true);
    }

    /** A finger's tap on the view, through the window (the expandable lists take touches). */
    protected void tap(View v) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates. A view at (0, 200) sized 100 by 40 is
        // touched at (50, 220).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = main.getWindow().getDecorView();
        // A down event and an up event 50 ms later at the same point form a tap. It is dispatched
        // from the decor view so the list's own touch handling receives it.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }
}
