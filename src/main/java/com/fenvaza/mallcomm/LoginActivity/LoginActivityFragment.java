package com.fenvaza.mallcomm.LoginActivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.fenvaza.mallcomm.ForgottenPasswordActivity;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Registration.RegisterActivity;
import com.fenvaza.mallcomm.SearchCentreActivity;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.sso.ExternalLinkOpener;
import com.fenvaza.mallcomm.sso.SsoCallback;
import com.fenvaza.mallcomm.sso.SsoUtils;

/**
 * Login screen fragment. A login counts as running while either loginTask is set or
 * loginInProgress is true. onLoginFinished clears both together.
 */
public class LoginActivityFragment extends Fragment {
    private View rootView;
    private Handler handler;
    private LoginTask loginTask = null;
    // Set while a login (including SSO) is running, independently of loginTask
    private boolean loginInProgress = false;

    private TextInputLayout emailLayout;
    private EditText emailField;
    private EditText passwordField;
    private TextInputLayout passwordLayout;
    private SwitchCompat rememberSwitch;

    private View progressView;
    private View formView;

    private Typeface typeface;

    private Button ssoSignInButton;
    private TextView ssoErrorView;

    // If we are "remembering login", this is the password to try login with. This and passwordField are used in tandem, i.e. when the user taps
    // the password field, we clear savedPassword, and proceed to use the passwordField contents and abandon savedPassword for the rest of the fragment lifetime.
    private String savedPassword = null;

    /**
     * Callback for forEachView. It is called once for every view in a hierarchy.
     */
    private interface ViewVisitor {
        void visit(View view);
    }

    /**
     * Attempts to sign in with the account specified by the login form. If required fields are
     * missing, the errors are presented and no actual login attempt is made.
     */
    private void attemptLogin(View view) {
        // The keyboard is hidden before the in-progress check, so a repeated tap still dismisses
        // it.
        AppHelper.hideKeyboard(getActivity());

        if (isLoginInProgress()) {
            return;
        }

        // Reset errors.
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Store values at the time of the login attempt.
        String email = getEmail();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for an email address.
        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }

        // A password is required unless a saved one is used.
        if ( savedPassword == null ) {
            if (TextUtils.isEmpty( password )) {
                passwordLayout.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            }
        }
        // Both checks run before this decision, so both fields can show an error at once.
        // focusView holds the last field that failed.
        if (cancel) {
            // Error occurred, focus on the first appropriate field
            focusView.requestFocus();
        } else {
            // All fields appear to be valid, attempt to log in
            startLoginTask(new LoginTask(email, savedPassword != null ? savedPassword : password, getActivity(),
                    ()->onLoginFinished() ));
        }
    }

    /**
     * Starts an external SSO sign-in. If it succeeds, its tokens go to a LoginTask. If not, the
     * form is reset and the error text is shown in ssoErrorView.
     */
    private void attemptSsoLogin( View view ) {
        AppHelper.hideKeyboard(getActivity());

        // Don't do anything if login is already in progress
        if (isLoginInProgress()) {
            return;
        }
        // The flag is set before startLogin because the SSO flow runs without a loginTask. Only
        // this flag blocks a second tap while that flow runs.
        loginInProgress = true;

        // ssoErrorView may be absent from the layout, hence the null checks here and in the
        // callback.
        if ( ssoErrorView != null ) {
            ssoErrorView.setText( "" );
            ssoErrorView.setVisibility( View.GONE );
        }

        String email = getEmail();
        if ( ExternalLinkOpener.getInstance().startLogin(getActivity(), email, new SsoCallback() {
            @Override
            public void onSsoFinished(String idToken, String accessToken, ApiResult result, String trace_id) {
                // A login starts only if the result succeeded and both tokens are present.
                // Anything missing counts as a failure.
                final boolean start_login = result != null && result.isSuccess() &&
                        idToken != null && accessToken != null;

                // The SSO callback touches views, so all of its work is posted to the UI thread.
                // Once the screen has been left there is no form to go on with.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ( start_login ) {
                            // All fields appear to be valid, attempt to log in
                            startLoginTask(new LoginTask(email, null, idToken, getActivity(),
                                    ()->onLoginFinished() ));
                        } else {
                            // Failed to get SSO Token or error happened. Cancel the login request
                            onLoginFinished();
                            if ( ssoErrorView != null ) {
                                // With no result, the error view is shown with empty text.
                                String err = "";
                                if ( result != null ) {
                                    err = result.getMessage();
                                }
                                ssoErrorView.setText( err );
                                ssoErrorView.setVisibility( View.VISIBLE );
                            }
                        }
                    }
                });
            }
        }) ) {
            // The spinner appears only when startLogin accepted the request. The flag set above
            // stays true either way.
            showProgress(true);
        }
    }

    /**
     * loginTask stays set until onLoginFinished runs, so isLoginInProgress reports true until the
     * task calls back.
     */
    private void startLoginTask(LoginTask task) {
        showProgress(true);
        loginTask = task;
        loginTask.execute();
    }

    /**
     * Called when LoginTask finishes or is cancelled, and on the failed SSO path. If the activity
     * is gone or finishing, nothing is reset and the fragment stays in its in-progress state.
     */
    private void onLoginFinished() {
        // Only reset the form while the activity is still around
        if ( getActivity() != null && !getActivity().isFinishing() )
        {
            loginTask = null;
            loginInProgress = false;
            showProgress(false);
        }
    }
    private String getEmail() { return emailField.getText().toString(); }

    private void onRegisterClick(View view) {
        Intent intent;
        // A search_centres value of 1 leads to centre search first. Any other value goes straight
        // to registration, with centreid passed only when it is positive.
        if (getResources().getInteger(R.integer.search_centres) == 1) {
            intent = new Intent(getActivity(), SearchCentreActivity.class);
        } else {
            intent = new Intent(getActivity(), RegisterActivity.class);
            if (getResources().getInteger(R.integer.centreid) > 0) {
                intent.putExtra("centreid", getResources().getInteger(R.integer.centreid));
            }
        }

        // Start in a new task and clear any activities above the target
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void toggleRemember(View view) {
        rememberSwitch.toggle();
    }

    private void updateRegionButton() {
        if ( AppEnvironment.isRegionSwitchEnabled() ) {
            Button regionButton = rootView.findViewById( R.id.button_change_region );
            AppEnvironment.updateRegionButton(regionButton);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateRegionButton();

        // A flag still set when the fragment resumes is cleared 2000 ms later through
        // onLoginFinished, unless a login task is running then; that task clears it when done.
        if ( loginInProgress ) {
            // Reset a login that is still flagged as running after a short delay
            handler.postDelayed(()->{ if ( loginTask == null ) onLoginFinished(); }, 2000);
        }

        // Whether SSO is offered depends on the email, so it is rechecked on every resume.
        updateSsoButtons( getEmail() );
    }

    private boolean isLoginInProgress() {
        return loginTask != null || loginInProgress;
    }

    /**
     * Swaps the form and the spinner. Visibility is set at once and again when each fade ends, so
     * each view keeps its final state after the animation.
     */
    private void showProgress(boolean show) {
        int shortAnimTime = MallcommApplication.getIntegerResource(android.R.integer.config_shortAnimTime);

        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Looks up the SSO URL for this email asynchronously, and runs again on every email edit.
     * Views tagged "sso_gone" show only without SSO, and views tagged "sso_visible" show only with
     * it.
     */
    private void updateSsoButtons( String email ) {
        ExternalLinkOpener.getInstance().getSsoUrl( email ).then(ssoUrl -> {
            boolean button_visible = SsoUtils.hasUrl(ssoUrl);
            if ( button_visible ) {
                // SSO replaces the password, so discard any entered or remembered one
                passwordField.setText("");
                savedPassword = null;
            }

            // forEachView also visits formView itself, so a tag on the form root is honoured.
            forEachView(formView, view -> {
                Object tag = view.getTag();
                if ("sso_gone".equals(tag)) {
                    view.setVisibility(button_visible ? View.GONE : View.VISIBLE);
                } else if ("sso_visible".equals(tag)) {
                    view.setVisibility(button_visible ? View.VISIBLE : View.GONE);
                }
            });
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_activity, container, false);
        handler = new Handler(Looper.getMainLooper());
        ProfileStore profile = ProfileStore.getInstance();

        // Set up the login form.
        emailLayout = rootView.findViewById( R.id.email_layout );
        emailField = rootView.findViewById( R.id.email );
        passwordLayout = rootView.findViewById( R.id.password_layout );
        passwordField = rootView.findViewById( R.id.password );

        // Pre-fill saved login details
        if(profile.isRememberLogin()) {
            emailField.setText( profile.getEmail() );
            savedPassword = profile.getPassword();
            if ( savedPassword != null && savedPassword.length() > 0 ) {
                passwordField.setText("**************");
            }
            // This listener is registered only when login is remembered. The first focus discards
            // the saved password for the rest of the fragment's life, and from then on the typed
            // text is used.
            passwordField.setOnFocusChangeListener((view, hasFocus)->{
                if ( hasFocus && savedPassword != null ) {
                    // Clear the placeholder so the user can enter a password
                    passwordField.setText("");
                    savedPassword = null;
                }
            });
        }

        View loginButton = rootView.findViewById(R.id.email_sign_in_button);
        loginButton.setOnClickListener(this::attemptLogin);

        if(ThemeHelper.isAppId33()) {
            typeface = ThemeHelper.loadTypeface(getContext(), "fonts/Gotham-Ultra.otf");
            emailLayout.setTypeface(typeface);
            passwordLayout.setTypeface(typeface);
        }

        ThemeHelper.refreshSession(loginButton);
        if(loginButton instanceof Button && ThemeHelper.isAppId19())
        {
            Typeface font = ThemeHelper.loadTypeface(MallcommApplication.getAppContext(), getString( R.string.font_slideButton1 ));
            ((Button)loginButton).setTypeface(font);
        }

        // formView must be looked up before updateSsoButtons below, because that method walks it.
        formView = rootView.findViewById(R.id.login_form);
        progressView = rootView.findViewById(R.id.login_progress);

        View registerButton = rootView.findViewById( R.id.register_button );
        registerButton.setOnClickListener(this::onRegisterClick);

        View forgottenPasswordButton = rootView.findViewById( R.id.forgotten_password );
        forgottenPasswordButton.setOnClickListener(view -> goToForgottenPassword(view));

        View rememberMyDetailsButton = rootView.findViewById( R.id.button_remember_my_details );
        rememberMyDetailsButton.setOnClickListener(this::toggleRemember);
        rememberSwitch = rootView.findViewById( R.id.switch_remember_my_details );
        rememberSwitch.setChecked( ProfileStore.getInstance().isRememberLogin() );
        // The switch writes straight to ProfileStore, so the choice is kept even if no login
        // follows.
        rememberSwitch.setOnCheckedChangeListener((button, checked) -> ProfileStore.getInstance().setRememberLogin(checked));

        ssoSignInButton = rootView.findViewById( R.id.sso_sign_in_button );
        ssoErrorView = rootView.findViewById( R.id.sso_error_view );
        // The SSO button and the email watcher are wired only when SSO is enabled. The first check
        // uses the stored profile email rather than the field text.
        if ( ExternalLinkOpener.getInstance().isEnabled() ) {
            if ( ssoSignInButton != null ) {
                ssoSignInButton.setOnClickListener(this::attemptSsoLogin);
            }
            updateSsoButtons( profile.getEmail() );
            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSsoButtons( s.toString() );
                }
            });
        }

        return rootView;
    }

    private void goToForgottenPassword(View view) {
        Intent intent = new Intent(getActivity(), ForgottenPasswordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Handles the region and about buttons. The picker's callback refreshes the region button.
     */
    public void onClick( View v ) {
        if ( v != null ) {
            switch (v.getId()) {
                case R.id.button_change_region:
                    if ( AppEnvironment.isRegionSwitchEnabled() ) {
                        AppEnvironment.showRegionPicker(getActivity(), (result)->updateRegionButton() );
                    }
                break;
                case R.id.button_about:
                    startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            }
        }
    }

    /**
     * Walks depth-first, visiting children before their parent and ending with v itself.
     */
    private void forEachView(View v, ViewVisitor visitor) {
        if(v instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
            {
                View child = ((ViewGroup)v).getChildAt(i);
                forEachView(child, visitor);
            }
        }

        visitor.visit(v);
    }
}
