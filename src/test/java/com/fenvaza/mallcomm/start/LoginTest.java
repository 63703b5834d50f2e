/*
 * Drives the login form through submit, which fills the email and password fields on a freshly
 * set-up LoginActivity and clicks sign-in. Each test then waits on the activity or the latest
 * dialog and checks the outcome on both sides. On the app side that means whether the activity
 * finished and started MainActivity, and whether the app reports a session. On the server side it
 * means which requests were recorded. The failure cases are a wrong password, an unreachable
 * server whose retry succeeds once a new server runs, and empty fields.
 */
package com.fenvaza.mallcomm.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.TabBar.TabBarView;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.stubs.ApiServer;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The login form (LoginActivity hosting LoginActivityFragment) against the stand-in server. */
public class LoginTest extends AppTest {

    /**
     * Returns right after the click; the outcome arrives asynchronously, so callers wait for it.
     */
    private LoginActivity submit(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    @Test
    public void loginThroughTheFormReachesTheMainScreenWithItsBottomBar() throws Exception {
        LoginActivity login = submit("anna@coffeecorner.example", "Riverside#2024");
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MallcommApplication.isLoggedIn());
        // A successful login is expected to request analytics/devices as well.
        assertNotNull(server.last("analytics/devices"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> main.getWindow().getDecorView().findViewWithTag("BottomBar") != null);
        TabBarView bar = main.getWindow().getDecorView().findViewWithTag("BottomBar");
        // The bottom-bar config the server provides gives five tabs.
        assertEquals(5, bar.getTabCount());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() throws Exception {
        LoginActivity login = submit("anna@coffeecorner.example", "wrong");
        // The credentials error arrives as a dialog once the server replies.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The e-mail address or password is incorrect."));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(MallcommApplication.isLoggedIn());
        // The form itself stays visible, so the user can correct the password.
        assertTrue(login.findViewById(R.id.login_form).isShown());
    }

    @Test
    public void aNetworkFailureOffersRetryThatLogsInOnceTheServerAnswers() throws Exception {
        // With the server stopped, the request fails for want of a connection, giving the retry
        // dialog rather than the credentials error.
        server.stop();
        LoginActivity login = submit("anna@coffeecorner.example", "Riverside#2024");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.retry_dialog_message),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());

        // A new server may have a different base URL, so both the field and the system property
        // are updated before Retry is pressed.
        server = ApiServer.start();
        System.setProperty(AppEnvironment.SERVER_URL_PROPERTY, server.getBaseUrl());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsGiveTheirMessagesAndSendNothing() {
        // No wait follows, because the field errors are set during the click itself.
        LoginActivity login = submit("", "");
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, ((TextInputLayout) login.findViewById(R.id.email_layout)).getError().toString());
        assertEquals(required, ((TextInputLayout) login.findViewById(R.id.password_layout)).getError().toString());
        // Validation stops the submit, so no authenticate request reaches the server.
        assertNull(server.last("profiles/authenticate"));
    }
}
