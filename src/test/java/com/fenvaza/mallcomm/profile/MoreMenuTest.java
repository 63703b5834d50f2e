/*
 * Exercises the More tab's content and its store switcher. The first test checks the profile
 * header and the menu built from server data, opens a collapsed section by touch, and follows a
 * menu item to a web activity. The other two tests choose another store from the header's list.
 * With the server up, the new local id should be saved, sent and followed by a restart. With the
 * server stopped, the old id should be kept and a retry dialog shown.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.profile.MyProfileFragment;

import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MoreMenuTest extends MoreTabTest {

    @Test
    public void moreTabShowsProfileHeaderAndServerMenu() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        assertNotNull(find("Anna Baker"));
        // The header's short text appears asynchronously after the name, so it is awaited rather
        // than asserted at once.
        waitFor(() -> find("AB") != null);
        assertNotNull(find("My profile"));
        assertNotNull(find("Settings"));
        // Items of a collapsed section are absent from the view tree until the section header is
        // tapped open.
        assertNull(find("Security"));
        tap(find("Centre information"));
        assertNotNull(find("Security"));
        assertNotNull(find("Centre blog"));
        click("Rota");
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent rota = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), rota.getComponent().getClassName());
        // The item's category id travels as an int extra; the default of 0 would mark a missing
        // extra.
        assertEquals(26, rota.getIntExtra("categoryid", 0));
    }

    @Test
    public void choosingAnotherStoreSwitchesTheAccount() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        tap(find("Anna Baker"));
        // A store row's text is its name, a newline, then the centre and role separated by a
        // bullet, matched exactly.
        click("Book Nook\nRiverside Centre \u2022 Staff");
        Intent[] restart = new Intent[1];
        // The restart is started from the application context, so that context's started
        // activities are polled. The one-slot array lets the lambda hand out the intent it found.
        waitFor(() -> (restart[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(12, RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0).getInt("localid", 0));
        assertEquals("12", server.last("profiles/set_primary").get("localid"));
        // The device analytics call carries the previous local id, 11.
        assertEquals("11", server.last("analytics/devices").get("old_localid"));
        assertEquals(12, server.data().getJSONArray("profiles").getJSONObject(0).getInt("primary_localid"));
    }

    /** Without the server the choice is undone, and a retry is offered on the main screen. */
    @Test
    public void switchThatCannotReachTheServerKeepsTheAccount() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        tap(find("Anna Baker"));
        // Stopping the server before the choice makes the switch request fail.
        server.stop();
        click("Book Nook\nRiverside Centre \u2022 Staff");
        String retry = main.getString(R.string.retry_dialog_message);
        // Dialogs from other screens also count as shown. The match therefore needs the retry text
        // in the standard message view and a dialog whose base context is the main activity.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(android.R.id.message) != null
                && retry.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())
                && ((ContextWrapper) d.getContext()).getBaseContext() == main));
        assertEquals(11, RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0).getInt("localid", 0));
        // With the account kept, no restart activity may have been started.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
