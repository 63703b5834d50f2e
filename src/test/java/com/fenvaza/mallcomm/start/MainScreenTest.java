/*
 * Runs the main screen after a login through AppTest's loginAs. start builds MainActivity and
 * waits until the bottom bar exists and a TabFragment fills the content container, keeping the bar
 * in a field. The tab test reads the tab titles, switches tabs and checks NavigationManager's
 * position and the shown fragment. It then follows the back presses to the exit dialog. The logout
 * test starts LogoutActivity and checks that the session is cleared and that a new MainActivity no
 * longer opens the main content.
 */
package com.fenvaza.mallcomm.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.AlertDialog;
import android.app.Dialog;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.ScreenSlidePagerActivity;
import com.fenvaza.mallcomm.TabBar.TabBarView;
import com.fenvaza.mallcomm.fragments.TabFragment;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A logged-in start: the main screen with the bottom bar of app_config/bottom_bar/get, and logout. */
public class MainScreenTest extends AppTest {

    private MainActivity main;
    private TabBarView bar;

    private void start() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // bar is assigned inside the wait condition, so it holds the found view once the wait
        // ends.
        waitFor(() -> (bar = main.getWindow().getDecorView().findViewWithTag("BottomBar")) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof TabFragment);
    }

    private void idle() {
        // Runs the queued main-looper tasks, such as fragment transactions, before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomBarTabsSwitchScreensAndBackFromTheDashboardAsksToExit() throws Exception {
        start();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) bar.getChildAt(i);
            // Each tab's title is taken from its last child, which is a TextView.
            titles.add(((TextView) tab.getChildAt(tab.getChildCount() - 1)).getText().toString());
        }
        assertEquals(Arrays.asList("Home", "Notifications", "Favourites", "Search", "More"), titles);
        assertEquals(0, NavigationManager.getInstance().getPosition());
        // Kept to show that selecting tab 1 replaces the fragment.
        Object dashboard = main.getSupportFragmentManager().findFragmentById(R.id.contentContainer);

        bar.getChildAt(1).performClick();
        idle();
        assertEquals(1, bar.getSelectedIndex());
        assertEquals(1, NavigationManager.getInstance().getPosition());
        assertNotSame(dashboard, main.getSupportFragmentManager().findFragmentById(R.id.contentContainer));

        // Back from another tab returns to the dashboard; back from the dashboard asks to exit.
        main.onBackPressed();
        idle();
        assertEquals(0, NavigationManager.getInstance().getPosition());
        // The first back press only returns to the dashboard, so no exit dialog has been shown
        // yet.
        assertNull(exitDialog());
        main.onBackPressed();
        // Negative dismisses the dialog and keeps the activity open; the positive button below
        // finishes it.
        exitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());
        assertNull(exitDialog());
        main.onBackPressed();
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /** The exit dialog when it shows (an app alert of the centre may show beside it). */
    private AlertDialog exitDialog() {
        // Matches by message text rather than taking the latest dialog, since another alert may be
        // on top.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null
                    && main.getString(R.string.exit_dialog_message).equals(message.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        start();
        // LogoutActivity.start only records an intent on main, so the activity is built from that
        // intent explicitly.
        LogoutActivity.start(main);
        Intent logout = shadowOf(main).getNextStartedActivity();
        LogoutActivity screen = Robolectric.buildActivity(LogoutActivity.class, logout).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(MallcommApplication.isLoggedIn());
        // An empty password and a localid of 0, the default read back, show that the stored login
        // was erased.
        assertEquals("", ProfileStore.getInstance().getPassword());
        assertEquals(0, main.getSharedPreferences("UserPrefs", 0).getInt("localid", 0));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a session, a new MainActivity starts ScreenSlidePagerActivity instead of showing
        // the tabs.
        assertEquals(ScreenSlidePagerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
