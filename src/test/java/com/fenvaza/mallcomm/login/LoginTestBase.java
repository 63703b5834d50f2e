/*
 * Shared helpers for the login-side tests, built on the server, loginAs and waitFor that AppTest
 * provides. Screens are run through create, start and resume with Robolectric. Dialog text is read
 * from the dialog Robolectric last saw, as an empty string when none is showing, so waits can poll
 * it without null checks. The SSO helper acts as the browser: it fetches the sign-in page over
 * HTTP and turns its redirect into the intent the app expects.
 */
package com.fenvaza.mallcomm.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.oneview.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** What the login-side tests share: the seed accounts, opening screens, forms, dialogs and the sign-in page. */
public abstract class LoginTestBase extends AppTest {
    /**
     * Seed account e-mails used by the tests; SAM is the one typed into the SSO form.
     */
    static final String ANNA = "anna@coffeecorner.example", TOM = "tom@booknook.example", SAM = "sam@booknook.example";
    /**
     * One Intent instance carrying the afterLogin flag, shared by every test that passes it, so
     * changing its extras would change them everywhere.
     */
    static final Intent AFTER_LOGIN = new Intent().putExtra("afterLogin", true);

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume, so the returned screen is
        // visible and has begun its work.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on show, once there is one with a message. */
    String dialogMessage() throws Exception {
        // Dialogs appear after background work, so this polls until the latest dialog shows a
        // non-empty message.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).length() > 0);
        return message(ShadowDialog.getLatestDialog());
    }

    static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // AppCompat's AlertDialog does not extend the platform one, so each kind needs its own
        // cast to reach getButton.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // Running the main looper lets the work the click posted finish before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Dialog dialog) {
        // A missing, closed or message-less dialog reads as an empty string.
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }

    /** Opens the login screen with the SSO user's e-mail typed, once its SSO button shows. */
    LoginActivity ssoForm() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.email, SAM);
        View sso = login.findViewById(R.id.sso_sign_in_button);
        // Polls for the SSO button, because it is not expected to be visible at once after typing.
        waitFor(() -> sso.getVisibility() == View.VISIBLE);
        return login;
    }

    /** Acts as the browser on the sign-in page the app opened, and hands its redirect back to the app. */
    Intent signInThroughBrowser(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Opens the URL carried as data by the launch the app made, and takes that launch off the
        // queue.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(from).getNextStartedActivity().getDataString()).openConnection();
        // Redirects are not followed, so the Location header of the reply can be read and returned
        // as the link back into the app.
        page.setInstanceFollowRedirects(false);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }
}
