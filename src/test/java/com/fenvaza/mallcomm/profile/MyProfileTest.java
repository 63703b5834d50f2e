/*
 * Tests profile editing from My profile. A changed first name should be saved to the server and
 * shown in the header. The password dialog should check strength, the current password and the
 * retype before sending anything. A save the server refuses should leave the stored profile
 * unchanged. passwordDialog opens the dialog and fills its three fields for the two password
 * tests.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.oneview.R;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class MyProfileTest extends MoreTabTest {

    @Test
    public void editedFirstNameIsSavedAndShownInTheHeader() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        click("My profile");
        // The profile screen's views appear only after the click has been handled, so the name
        // field is awaited.
        waitFor(() -> main.findViewById(R.id.nameEditText) != null);
        ((EditText) main.findViewById(R.id.nameEditText)).setText("Annabel");
        // Save is a toolbar menu item, so it is triggered through the activity's menu.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_save);
        waitFor(() -> find("Annabel Baker") != null);
        // Both the sent request and the server's stored profile must carry the new first name.
        assertEquals("Annabel", server.last("profiles/set").get("firstname"));
        assertEquals("Annabel", server.data().getJSONArray("profiles").getJSONObject(0).getString("firstname"));
    }

    /** Opens Anna's password dialog from My profile, filled with the current, new and retyped password. */
    private AlertDialog passwordDialog(String current, String fresh, String retype) throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        click("My profile");
        waitFor(() -> main.findViewById(R.id.passwordButton) != null);
        main.findViewById(R.id.passwordButton).performClick();
        // The dialog opened by the password button is read back as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_old)).setText(current);
        ((EditText) dialog.findViewById(R.id.edit_new)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.edit_retype)).setText(retype);
        return dialog;
    }

    @Test
    public void passwordChangeRefusesAWeakOneAndAcceptsAStrongOne() throws Exception {
        // The current password is right and the retype matches, so only the new password's
        // strength can cause the refusal.
        AlertDialog dialog = passwordDialog("Riverside#2024", "weakpass", "weakpass");
        EditText fresh = dialog.findViewById(R.id.edit_new);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An invalid entry must keep the dialog open, put an error on the new-password field, and
        // send no save request.
        assertTrue(dialog.isShowing());
        assertNotNull(fresh.getError());
        assertNull(server.last("profiles/set"));

        fresh.setText("Harbour#2025");
        ((EditText) dialog.findViewById(R.id.edit_retype)).setText("Harbour#2025");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A newer latest dialog shows this one was followed by another. Logging in with the new
        // password then proves the change reached the server.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertTrue(ApiCalls.ProfileApi.authenticate("anna@coffeecorner.example", "Harbour#2025").await().isSuccess());
    }

    /** A wrong current password or a retype that differs stops the change before any request. */
    @Test
    public void passwordChangeChecksTheCurrentPasswordAndTheRetype() throws Exception {
        // Makes both mistakes at once; the current password is expected to be checked and flagged
        // first.
        AlertDialog dialog = passwordDialog("Wrong#2024", "Harbour#2025", "Harbour#2026");
        EditText old = dialog.findViewById(R.id.edit_old), retype = dialog.findViewById(R.id.edit_retype);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(old.getError());
        // Once the current password is corrected, its error clears and the retype mismatch is
        // flagged. The dialog stays open and still no request is sent.
        old.setText("Riverside#2024");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(old.getError());
        assertNotNull(retype.getError());
        assertTrue(dialog.isShowing());
        assertNull(server.last("profiles/set"));
    }

    /** A save the server refuses changes nothing on the device, and the screen stays open. */
    @Test
    public void refusedSaveKeepsTheStoredProfile() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        click("My profile");
        waitFor(() -> main.findViewById(R.id.nameEditText) != null);
        // Altering password_md5 in the server's stored profile is what makes the following save
        // refused.
        server.data().getJSONArray("profiles").getJSONObject(0).put("password_md5", "changed elsewhere");
        ((EditText) main.findViewById(R.id.nameEditText)).setText("Annabel");
        Shadows.shadowOf(main).clickMenuItem(R.id.action_save);
        // Waiting for both the request and a dialog means the refusal has been received and
        // handled.
        waitFor(() -> server.last("profiles/set") != null && ShadowDialog.getLatestDialog() != null);
        // Neither the in-memory profile nor the stored ProfileStore copy may take the new name.
        assertEquals("Anna", ProfileHelper.getInstance().profile.firstName);
        assertEquals("Anna", ProfileStore.getInstance().getFirstName());
        assertNotNull(main.findViewById(R.id.nameEditText));
    }
}
