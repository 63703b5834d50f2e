/*
 * Covers developer mode: unlocking it by tapping the About toolbar, adding and choosing an API URL
 * on the developer screen, routing and logging API calls while it is on, and ending the session
 * when that screen is left after a choice. DeveloperMode is a singleton shared by every test, so
 * the After method turns it off to keep one test's state out of the next.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.LoginActivity.AboutActivity;
import com.fenvaza.mallcomm.LoginActivity.DevModeActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DevModeTest extends AppTest {

    @After
    public void lockDevMode() {
        if (DeveloperMode.getInstance().isEnabled()) DeveloperMode.getInstance().disable();
    }

    @Test
    public void aboutShowsTheVersionAndTenToolbarTapsOpenDeveloperMode() {
        // setup runs the activity through create, start and resume, so its views exist before they
        // are read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 2.2.2", ((TextView) about.findViewById(R.id.text_view_app_version)).getText().toString());
        assertEquals("Release 4.1.24a", ((TextView) about.findViewById(R.id.text_view_release)).getText().toString());
        // Nine taps must leave developer mode locked. The tenth tap both enables it and starts the
        // developer screen.
        for (int i = 0; i < 9; i++) about.findViewById(R.id.toolbar).performClick();
        assertFalse(DeveloperMode.getInstance().isEnabled());
        about.findViewById(R.id.toolbar).performClick();
        assertTrue(DeveloperMode.getInstance().isEnabled());
        Intent next = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(DevModeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void addedApiUrlIsKeptAndChoosingItSwitchesTheApi() {
        DeveloperMode.getInstance().enable();
        DevModeActivity dev = Robolectric.buildActivity(DevModeActivity.class).setup().get();
        dev.findViewById(R.id.apiAddButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDev)).setText("dev9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The entered text replaces the template's "$" mark; the expected URL is built the same
        // way here.
        String url = dev.getString(R.string.url_api_template).replace("$", "dev9");
        // The added URL is expected in a string set in the AppEnvironment preferences, so it
        // outlives the activity.
        assertTrue(dev.getSharedPreferences("AppEnvironment", 0).getStringSet("DEV_MODE_API_SET", null).contains(url));

        RecyclerView list = dev.findViewById(R.id.rcAPI);
        // An explicit measure and a tall layout make the list create its item views, so they can
        // be searched and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.apiItems);
            // Clicks the row whose label equals the added URL; that choice must become
            // DeveloperMode's API URL.
            if (url.equals(label.getText().toString())) list.getChildAt(i).performClick();
        }
        assertEquals(url, DeveloperMode.getInstance().getApiUrl());
        dev.onBackPressed();
        assertTrue(dev.isFinishing());
    }

    /** Calls go to the chosen API URL and are logged only while developer mode is on. */
    @Test
    public void developerModeRoutesAndLogsTheApiCalls() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // With developer mode off, the call runs but nothing is logged. Showing the log then gives
        // only the empty-log toast and no dialog.
        ApiCalls.ProfileApi.authenticate("anna@coffeecorner.example", "Riverside#2024").await();
        DeveloperMode.getInstance().showApiLog(about);
        assertEquals(about.getString(R.string.dev_mode_empty_log), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        DeveloperMode.getInstance().enable();
        // Points calls at the fake server's base URL. The request count rising by exactly one
        // shows the call went there.
        DeveloperMode.getInstance().setApiUrl(server.getBaseUrl());
        int before = server.requests.size();
        assertTrue(ApiCalls.ProfileApi.authenticate("anna@coffeecorner.example", "Riverside#2024").await().isSuccess());
        assertEquals(before + 1, server.requests.size());
        DeveloperMode.getInstance().showApiLog(about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A logged call whose URL has no query part still lets the log open.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Logs a URL with no query part. The log must still build a fresh dialog, shown by it not
        // being the one just displayed.
        DeveloperMode.getInstance().logApiCall(server.getBaseUrl() + "/profiles/get");
        DeveloperMode.getInstance().showApiLog(about);
        assertNotSame(shown, ShadowDialog.getLatestDialog());
    }

    /** Leaving by the toolbar's Up arrow after choosing an API URL ends the session, as back does. */
    @Test
    public void upArrowAfterChoosingAnApiResetsTheSession() throws Exception {
        // A logged-in session is needed so that ending it can be observed.
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        DeveloperMode.getInstance().enable();
        DevModeActivity dev = Robolectric.buildActivity(DevModeActivity.class).setup().get();
        RecyclerView list = dev.findViewById(R.id.rcAPI);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // Picks the first listed URL; any choice of API URL triggers the reset.
        list.getChildAt(0).performClick();
        // The toolbar's Up arrow arrives as the android.R.id.home menu item.
        Shadows.shadowOf(dev).clickMenuItem(android.R.id.home);
        assertFalse(MallcommApplication.isLoggedIn());
    }
}
