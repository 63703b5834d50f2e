/*
 * Runs each login-side job the way a user starts it. The helpers from LoginTestBase open screens,
 * type text, read dialogs and log in, while tests change the server's JSON data to set up each
 * case. Because login state, region, profile and account are held by shared singletons, the tests
 * check those after each flow. Tests that log out and in again depend on the order of the steps:
 * the server data is changed between the two logins so that the second one sees it.
 */
package com.fenvaza.mallcomm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.ForgottenPasswordActivity;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.LoginActivity.AboutActivity;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.MagicLinks.ActivityMagicLinks;
import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyActivity;
import com.fenvaza.mallcomm.Registration.RegisterActivity;
import com.fenvaza.mallcomm.SearchCentreActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.sso.SsoRedirectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login-side jobs, each started as a user starts it, against the stand-in server. */
public class LoginJobsTest extends LoginTestBase {

    @Test
    public void rememberedDetailsFillTheFormAndLogInAgain() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // Remember my details is ticked before typing, so the details are stored when the login
        // succeeds.
        login.findViewById(R.id.button_remember_my_details).performClick();
        type(login, R.id.email, ANNA);
        type(login, R.id.password, "Riverside#2024");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The login screen finishes once the login succeeds.
        waitFor(login::isFinishing);
        // Logs out so the next screen starts logged out while keeping the remembered details.
        LogoutActivity.logout();

        LoginActivity again = open(LoginActivity.class, null);
        assertEquals(ANNA, text(again, R.id.email));
        // The stored password is not shown; the field shows a masked text instead.
        assertEquals("**************", text(again, R.id.password));
        again.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(again::isFinishing);
        assertTrue(MallcommApplication.isLoggedIn());
    }

    @Test
    public void ssoUserSignsInThroughTheSignInPage() throws Exception {
        LoginActivity login = ssoForm();
        // For a single sign-on user the password field is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.password_layout).getVisibility());
        login.findViewById(R.id.sso_sign_in_button).performClick();
        // The redirect from the sign-in page is handed to the redirect screen, which completes the
        // login.
        open(SsoRedirectActivity.class, signInThroughBrowser(login));
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The logged-in profile is the single sign-on user's.
        assertEquals(103, ProfileHelper.getInstance().profile.id);
    }

    /** The sign-in page may redirect back after the user has left the login screen. */
    @Test
    public void ssoRedirectAfterTheLoginScreenWasLeftIsTaken() throws Exception {
        // Built directly so the test can drive the login screen's lifecycle.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        type(screen.get(), R.id.email, SAM);
        View sso = screen.get().findViewById(R.id.sso_sign_in_button);
        // The single sign-on button appears only after the typed email is known as such a user.
        waitFor(() -> sso.getVisibility() == View.VISIBLE);
        sso.performClick();
        Intent redirect = signInThroughBrowser(screen.get());
        // The login screen is fully destroyed before the redirect arrives.
        screen.pause().stop().destroy();
        // The redirect screen still handles the redirect and finishes.
        assertTrue(open(SsoRedirectActivity.class, redirect).isFinishing());
    }

    @Test
    public void startingLoggedInAuthenticatesAgainAndShowsContent() throws Exception {
        loginAs(ANNA, "Riverside#2024");
        open(MainActivity.class, null);
        // Content is shown only after the stored login has been checked again; the profiles/get
        // request proves that happened.
        waitFor(() -> AccessGate.getInstance().isContentShown());
        assertNotNull(server.last("profiles/get"));
    }

    @Test
    public void newUserRegistersForAStoreOfTheCentreAndIsLoggedIn() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, new Intent().putExtra("centreid", 1));
        // The store list fills in from the server for centre 1.
        waitFor(() -> ((Spinner) register.findViewById(R.id.register_store)).getCount() == 2);
        type(register, R.id.register_first_name, "Nina");
        type(register, R.id.register_last_name, "Page");
        type(register, R.id.email, "nina@booknook.example");
        type(register, R.id.password, "Chapter#12");
        type(register, R.id.register_retype_password, "Chapter#12");
        register.findViewById(R.id.register_button).performClick();
        // After the register tap the store list has one entry.
        assertEquals(1, ((Spinner) register.findViewById(R.id.register_store)).getCount());

        Intent termsIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        // recreate checks that the terms screen survives being rebuilt without finishing.
        PolicyActivity terms = Robolectric.buildActivity(PolicyActivity.class, termsIntent).setup().recreate().get();
        assertFalse(terms.isFinishing());
        terms.findViewById(R.id.policy_accept_button).performClick();
        // The terms result is passed back by hand, since the register screen gets no result by
        // itself.
        shadowOf(register).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);
        waitFor(register::isFinishing);
        // The fourth profile is the one just registered: it holds store 12 and terms 1.
        JSONObject nina = server.data().getJSONArray("profiles").getJSONObject(3);
        assertEquals(12, nina.getJSONArray("accounts").getJSONObject(0).getInt("localid"));
        assertEquals(1, nina.getInt("termsid"));
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals("nina@booknook.example", ProfileStore.getInstance().getEmail());
    }

    @Test
    public void aCentreFoundByNameLeadsToItsRegistration() throws Exception {
        SearchCentreActivity search = open(SearchCentreActivity.class, null);
        type(search, R.id.search_centre_text, "river");
        search.findViewById(R.id.search_centre_button).performClick();
        ListView list = search.findViewById(R.id.search_centre_list);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Riverside Centre", list.getAdapter().getItem(0));
        // A null view is passed; only the position matters to the list's click handling.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("centreid", 0));
    }

    @Test
    public void forgottenPasswordAsksForTheEmailThenSendsTheReset() throws Exception {
        ForgottenPasswordActivity screen = open(ForgottenPasswordActivity.class, null);
        screen.findViewById(R.id.reset_password_button).performClick();
        // An empty email is refused on the form, and no reset request is sent.
        assertEquals(screen.getString(R.string.error_field_required), ((EditText) screen.findViewById(R.id.email)).getError().toString());
        assertNull(server.last("profiles/forgotten_password"));
        type(screen, R.id.email, ANNA);
        screen.findViewById(R.id.reset_password_button).performClick();
        assertEquals(screen.getString(R.string.forgotten_password_sent), dialogMessage());
        assertTrue(server.data().getJSONArray("profiles").getJSONObject(0).getBoolean("password_reset_requested"));
    }

    @Test
    public void magicLinkForAnotherProfileLogsTheFirstOutAndTheSecondIn() throws Exception {
        // The second account is removed before login, so the later link points to a store the
        // profile did not have at login.
        JSONArray accounts = server.data().getJSONArray("profiles").getJSONObject(0).getJSONArray("accounts");
        Object bookNook = accounts.remove(1);
        loginAs(TOM, "Bookshelf#77");
        ActivityMagicLinks link = open(ActivityMagicLinks.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.fenvaza.mallcomm.oneview://magic_links/41-a1b2c3d4-UK")));
        // A link for a profile other than the logged-in one switches the login to the link's
        // profile.
        waitFor(link::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MallcommApplication.isLoggedIn());
        assertEquals(101, ProfileHelper.getInstance().profile.id);
        // The link's session selects account 11 as the active account.
        assertEquals(11, ProfileHelper.getInstance().getActiveAccount().localId);

        // A link to a store that the profile gained on the server after login
        accounts.put(bookNook);
        // Link 42 carries a session for profile 101 on store 12.
        server.data().getJSONArray("magic_links").put(new JSONObject()
                .put("id", "42").put("token", "e5f6").put("session", new JSONObject()
                        .put("profileid", 101).put("localid", 12).put("centreid", 1).put("roleid", 2).put("appid", 1)));
        link = open(ActivityMagicLinks.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.fenvaza.mallcomm.oneview://magic_links/42-e5f6-UK")));
        waitFor(link::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        // The link switches the active account to store 12 without a new login.
        assertEquals(12, ProfileHelper.getInstance().getActiveAccount().localId);
    }

    @Test
    public void regionIsPickedOnTheLoginAndAboutScreens() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        assertEquals("Region: UK", text(login, R.id.button_change_region));
        login.findViewById(R.id.button_change_region).performClick();
        // The region list has EU first and UK second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Region: EU", text(login, R.id.button_change_region));

        login.findViewById(R.id.button_about).performClick();
        Intent aboutIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
        AboutActivity about = open(AboutActivity.class, aboutIntent);
        // The region picked on the login screen also shows on the about screen.
        assertEquals("Region: EU", text(about, R.id.button_change_region));
        about.findViewById(R.id.button_change_region).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Region: UK", text(about, R.id.button_change_region));
        assertEquals(AppEnvironment.EnvironmentHolder.UK, AppEnvironment.getInstance().getEnvironment());
    }

    @Test
    public void trialAccountSeesTheDaysLeftAndOnceTheTrialIsOverTheApprovalDialog() throws Exception {
        // With no alerts, the trial dialog is the first dialog shown.
        server.data().put("alerts", new JSONArray());
        JSONObject account = server.data().getJSONArray("profiles").getJSONObject(1).getJSONArray("accounts").getJSONObject(0);
        // The setup time is two days and 23 hours ago, and the dialog then reports 11 days left.
        account.put("setuptime", System.currentTimeMillis() / 1000 - 3 * 86400 + 3600);
        loginAs(TOM, "Bookshelf#77");
        open(MainActivity.class, AFTER_LOGIN);
        assertTrue(dialogMessage().startsWith("You have 11 days of your free trial left."));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(AccessGate.getInstance().isContentShown());

        LogoutActivity.logout();
        // A setup time 14 days ago gives the approval dialog instead.
        account.put("setuptime", System.currentTimeMillis() / 1000 - 14 * 86400);
        loginAs(TOM, "Bookshelf#77");
        MainActivity main = open(MainActivity.class, AFTER_LOGIN);
        assertEquals("Your store manager has not approved your account yet.", dialogMessage());
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(AccessGate.getInstance().isContentShown());
        // Closing the approval dialog leaves content hidden and finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void privacyPolicyIsPromptedShownAndAccepted() throws Exception {
        // Emptying the second policy's accepted_by list makes the privacy prompt show at login.
        JSONObject privacy = server.data().getJSONArray("policies").getJSONObject(1).put("accepted_by", new JSONArray());
        loginAs(ANNA, "Riverside#2024");
        MainActivity main = open(MainActivity.class, AFTER_LOGIN);
        assertEquals("We have a privacy policy.", dialogMessage());
        press(Dialog.BUTTON_POSITIVE);
        // The policy screen is started for a result from the main screen.
        PolicyActivity screen = open(PolicyActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        View accept = screen.findViewById(R.id.policy_accept_button);
        waitFor(() -> accept.isShown());
        // The policy screen fetches the policy with type=privacy.
        assertEquals("privacy", server.last("policies/get").get("type"));
        accept.performClick();
        waitFor(screen::isFinishing);
        // Accepting records profile 101 on the server, and content then shows.
        assertEquals(101, privacy.getJSONArray("accepted_by").getInt(0));
        assertTrue(AccessGate.getInstance().isContentShown());
    }

    @Test
    public void resumingOftenRechecksTheAccountAndOneBlockedMeanwhileIsLoggedOut() throws Exception {
        loginAs(ANNA, "Riverside#2024");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AFTER_LOGIN).setup();
        waitFor(() -> main.get().findViewById(R.id.viewPager) != null);
        JSONArray accounts = server.data().getJSONArray("profiles").getJSONObject(0).getJSONArray("accounts");
        // Every account of the first profile is blocked on the server while the app is open.
        for (int i = 0; i < accounts.length(); i++) accounts.getJSONObject(i).put("blocked", 1);
        // Eleven pause and resume cycles are made, enough for one of them to check the account
        // again.
        for (int i = 0; i < 11; i++) main.pause().resume();
        // The check that finds the blocked accounts starts the logout screen.
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertEquals(LogoutActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
