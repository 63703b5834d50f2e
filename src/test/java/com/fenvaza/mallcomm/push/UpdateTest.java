/*
 * Checks the update prompt. The remote config update key is set through a system property,
 * remoteconfig. plus the key, and the main screen starts after login. The test waits for an alert
 * dialog whose message is the update prompt text, and its positive button must start the market
 * details link for the app's package.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTest {

    /**
     * Picks a shown alert dialog by its message text, so any other dialogs are passed over;
     * returns null until the prompt appears.
     */
    private static Dialog prompt(MallcommApplication app) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d instanceof AlertDialog && message != null && message.getText().toString().equals(app.getString(R.string.update_prompt_message))) return d;
        }
        return null;
    }

    /** Job 46: a newer version in the remote config prompts once content shows; its button opens the store. */
    @Test
    public void newerRemoteVersionPromptsAndOpensTheStore() throws Exception {
        MallcommApplication app = MallcommApplication.getInstance();
        String key = "remoteconfig." + app.getString(R.string.firebase_remote_config_prompt_update_key);
        // The value 2 is read as the newer version. The finally block clears it so later tests see
        // no update.
        System.setProperty(key, "2");
        try {
            loginAs("anna@coffeecorner.example", "Riverside#2024");
            AccessGate.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> prompt(app) != null);
            Dialog prompt = prompt(app);
            ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            System.clearProperty(key);
        }
    }
}
