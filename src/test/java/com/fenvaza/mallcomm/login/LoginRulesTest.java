/*
 * Runs the login-side rules against the test server. Each test edits the server's seed data
 * through server.data(), logs in or opens a screen with Robolectric, then checks dialogs, toasts,
 * launched activities and the requests the server recorded. An edit to the seed has to come before
 * the login or screen that reads it. The helpers account and startedBy cover the two lookups the
 * tests repeat: an account in the seed, and the class of the next activity a screen launched.
 */
package com.fenvaza.mallcomm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.PasswordUtils;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MagicLinks.ActivityMagicLinks;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.Policies.PolicyHelper.PolicyType;
import com.fenvaza.mallcomm.Registration.RegisterActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.sso.SsoRedirectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the login-side jobs rest on: the access gate, passwords, policies and their error paths. */
public class LoginRulesTest extends LoginTestBase {

    /**
     * Gives the first account of a profile in the server's seed. org.json returns the stored
     * object itself, so put calls on it change the data the server answers with.
     */
    JSONObject account(int profile) throws Exception {
        return server.data().getJSONArray("profiles").getJSONObject(profile).getJSONArray("accounts").getJSONObject(0);
    }

    /**
     * Waits until the activity has launched something, then takes that launch off the queue and
     * returns its class name. getNextStartedActivity consumes the launch, so a second call waits
     * for a later one instead of seeing the same one again.
     */
    String startedBy(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void unverifiedEmailGetsTheServersAlertWhoseButtonLogsOut() throws Exception {
        // The seed stores setup time in seconds, so the millisecond clock is divided by 1000. A
        // setup time of now keeps the account at the start of its trial while its e-mail is marked
        // unverified.
        account(1).put("email_verified", 0).put("setuptime", System.currentTimeMillis() / 1000);
        loginAs(TOM, "Bookshelf#77");
        MainActivity main = open(MainActivity.class, AFTER_LOGIN);
        assertEquals("Open the link we sent to your e-mail address.", dialogMessage());
        // Pressing the alert's positive button must launch the logout screen and leave the access
        // gate hiding content.
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(LogoutActivity.class.getName(), startedBy(main));
        assertFalse(AccessGate.getInstance().isContentShown());
    }

    @Test
    public void trialCountsItsLastHoursAndAnExpiredApprovalPeriodWinsOverIt() throws Exception {
        // With an empty alert list, the only dialog left to read is the trial warning.
        server.data().put("alerts", new JSONArray());
        // The setup time lies 14 days less 4.5 hours in the past (5 * 3600 - 1800 = 16200
        // seconds). The test expects this to read as 4 hours left, so the half hour does not round
        // up.
        account(1).put("setuptime", System.currentTimeMillis() / 1000 - 14 * 86400 + 5 * 3600 - 1800);
        loginAs(TOM, "Bookshelf#77");
        open(MainActivity.class, AFTER_LOGIN);
        assertTrue(dialogMessage().startsWith("You have 4 hours of your free trial left."));

        // Logging out between the two cases makes the second login load the edited account afresh.
        LogoutActivity.logout();
        // The setup time is fresh but the approval period has already ended, so the approval
        // message must show and not a trial warning.
        account(1).put("setuptime", System.currentTimeMillis() / 1000).put("approved_until", "2020-01-01 00:00:00");
        loginAs(TOM, "Bookshelf#77");
        open(MainActivity.class, AFTER_LOGIN);
        // Polls for this exact text instead of using dialogMessage, which would return whatever
        // non-empty message showed first.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals("Your store manager has not approved your account yet."));
    }

    @Test
    public void aBlockedSessionIsLoggedOutBeforeAPendingPolicyIsShown() throws Exception {
        // Removing the first acceptance from the first policy leaves the terms pending. The next
        // line checks this before the block is set.
        server.data().getJSONArray("policies").getJSONObject(0).getJSONArray("accepted_by").remove(0);
        loginAs(ANNA, "Riverside#2024");
        assertTrue(PolicyHelper.needsAcceptance(PolicyType.TermsAndConditions));
        // commit writes the blocked flag synchronously, so it is stored before the main screen
        // starts and reads it.
        MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putInt("blocked", 1).commit();
        MainActivity main = open(MainActivity.class, AFTER_LOGIN);
        // The block is acted on first: logout starts and the main screen finishes, instead of the
        // pending terms being shown.
        assertEquals(LogoutActivity.class.getName(), startedBy(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void policyNeedsAcceptanceUntilAcceptedOrAnOptionalOneWasPrompted() throws Exception {
        JSONObject terms = server.data().getJSONArray("policies").getJSONObject(0);
        // The terms (policy 0) and the privacy policy (policy 1) both lose their first acceptance,
        // so both start out pending.
        terms.getJSONArray("accepted_by").remove(0);
        server.data().getJSONArray("policies").getJSONObject(1).getJSONArray("accepted_by").remove(0);
        loginAs(ANNA, "Riverside#2024");
        assertTrue(PolicyHelper.needsAcceptance(PolicyType.TermsAndConditions));
        assertTrue(PolicyHelper.needsAcceptance(PolicyType.PrivacyPolicy));
        // After both are marked as prompted, the terms still need acceptance but the privacy
        // policy does not. A prompt settles only the optional one.
        PolicyHelper.setPrompted(PolicyType.TermsAndConditions);
        PolicyHelper.setPrompted(PolicyType.PrivacyPolicy);
        assertTrue(PolicyHelper.needsAcceptance(PolicyType.TermsAndConditions));
        assertFalse(PolicyHelper.needsAcceptance(PolicyType.PrivacyPolicy));

        // load with two nulls fetches the terms from the server; the seed's terms carry id 7.
        PolicyHelper accepted = new PolicyHelper(PolicyType.TermsAndConditions);
        accepted.load(null, null);
        assertEquals(7, accepted.getId());
        // accept with null records the acceptance, after which the terms are no longer pending.
        accepted.accept(null);
        assertFalse(PolicyHelper.needsAcceptance(PolicyType.TermsAndConditions));
        // Setting the server's terms id to 0 and running checkPolicies again makes the policy
        // count as unavailable, and it is then not reported as needing acceptance.
        terms.put("id", 0);
        PolicyHelper.checkPolicies();
        assertFalse(PolicyHelper.isPolicyAvailable(PolicyType.TermsAndConditions));
        assertFalse(PolicyHelper.needsAcceptance(PolicyType.TermsAndConditions));
    }

    @Test
    public void strongPasswordsNeedEightToThirtyTwoCharactersOfEveryClass() {
        // Strong cases are 10 characters, the 8-character minimum and the 32-character maximum,
        // each with upper case, lower case, a digit and a symbol.
        assertTrue(PasswordUtils.isStrongPassword("Chapter#12"));
        assertTrue(PasswordUtils.isStrongPassword("Ab#45678"));
        assertTrue(PasswordUtils.isStrongPassword("Ab#4567890123456789012345678901X"));
        // Weak cases have one flaw each: null, 7 characters, 33 characters, no upper case, no
        // lower case, no digit, no symbol, and a space where the symbol would be. Each password is
        // passed as the assertion message, so a failure names it.
        for (String weak : new String[]{null, "Ab#4567", "Ab#45678901234567890123456789012X", "chapter#12", "CHAPTER#12",
                "Chapter#ab", "Chapter123", "Chapter 12"}) {
            assertFalse(weak, PasswordUtils.isStrongPassword(weak));
        }
    }

    @Test
    public void registrationRefusesAWeakPasswordAndShowsTheServersRefusal() throws Exception {
        // Opened for centre 1. Waiting for the registration-terms request means the screen has
        // loaded before the form is filled.
        RegisterActivity register = open(RegisterActivity.class, new Intent().putExtra("centreid", 1));
        waitFor(() -> server.last("centres/registration_terms") != null);
        type(register, R.id.register_first_name, "Anna");
        type(register, R.id.register_last_name, "Baker");
        type(register, R.id.email, ANNA);
        // An all-lower-case password must be refused with an error on the password field itself.
        type(register, R.id.password, "riverside");
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.register_weak_password), ((EditText) register.findViewById(R.id.password)).getError().toString());

        // A strong password typed into both fields gets past the local checks.
        type(register, R.id.password, "Riverside#2025");
        type(register, R.id.register_retype_password, "Riverside#2025");
        register.findViewById(R.id.register_button).performClick();
        // Registration first opens a terms screen for a result. Handing back result code 1 for
        // that intent lets registration go on to the server.
        Intent terms = shadowOf(register).getNextStartedActivityForResult().intent;
        shadowOf(register).receiveResult(terms, 1, null);
        // The seed already holds this e-mail, so the server's refusal is shown and nobody ends up
        // logged in.
        assertTrue(dialogMessage().startsWith("This e-mail address is already registered."));
        assertFalse(MallcommApplication.isLoggedIn());
    }

    @Test
    public void expiredSessionLogsAPasswordUserOutAndSignsAnSsoUserInAgain() throws Exception {
        loginAs(ANNA, "Riverside#2024");
        // With the first profile's session marked expired, a main screen opened without the
        // after-login flag starts the logout screen for this password account.
        server.data().getJSONArray("profiles").getJSONObject(0).put("session_expired", true);
        assertEquals(LogoutActivity.class.getName(), startedBy(open(MainActivity.class, null)));

        LogoutActivity.logout();
        loginAs(SAM, "Unused#Sso1");
        // With the SSO profile's session expired, the main screen opens a sign-in page instead of
        // logging out.
        server.data().getJSONArray("profiles").getJSONObject(2).put("session_expired", true);
        MainActivity main = open(MainActivity.class, null);
        // signInThroughBrowser takes the sign-in page launch off main's queue and returns its
        // redirect, which the SSO redirect screen then handles.
        open(SsoRedirectActivity.class, signInThroughBrowser(main));
        waitFor(main::isFinishing);
        // The browser launch was already consumed, so the next launch from main is the main screen
        // again, and the server records the SSO authentication.
        assertEquals(MainActivity.class.getName(), startedBy(main));
        assertTrue(server.last("profiles/authenticate_sso") != null && MallcommApplication.isLoggedIn());
    }

    @Test
    public void failedSsoSignInShowsItsErrorAndGivesTheFormBack() throws Exception {
        LoginActivity login = ssoForm();
        login.findViewById(R.id.sso_sign_in_button).performClick();
        // Only peeks at the launch, leaving it for signInThroughBrowser to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // SSO is turned off for the profile after the sign-in page has opened, so the redirect
        // cannot complete the sign-in.
        server.data().getJSONArray("profiles").getJSONObject(2).put("sso", false);
        open(SsoRedirectActivity.class, signInThroughBrowser(login));
        TextView error = login.findViewById(R.id.sso_error_view);
        // The error text must show and the login form must be visible again. No SSO authentication
        // may reach the server, and the login screen stays open.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(server.last("profiles/authenticate_sso"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void magicLinksWithABadTokenOrForAnotherAppAreRefused() throws Exception {
        // A link whose token does not match the seed is refused with a toast, and the screen
        // finishes.
        ActivityMagicLinks bad = open(ActivityMagicLinks.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.fenvaza.mallcomm.oneview://magic_links/41-wrong-UK")));
        waitFor(bad::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This link is not valid."));
        // With the seeded link's session moved to appid 2, the second link must be refused
        // quietly: the screen finishes, launches nothing and leaves nobody logged in.
        server.data().getJSONArray("magic_links").getJSONObject(0).getJSONObject("session").put("appid", 2);
        ActivityMagicLinks other = open(ActivityMagicLinks.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.fenvaza.mallcomm.oneview://magic_links/41-a1b2c3d4-UK")));
        waitFor(other::isFinishing);
        assertNull(shadowOf(other).getNextStartedActivity());
        assertFalse(MallcommApplication.isLoggedIn());
    }
}
