/*
 * onCreate reads the centre id and starts LoadCentreTask, whose success stores the centre's stores
 * and terms and fills the store spinner. Leaving the e-mail field filters the stores again. The
 * register button validates the form, writes the chosen store into ids and sends the registration.
 * When the centre has terms, the send waits for their acceptance in onActivityResult; otherwise it
 * happens at once. RegisterTask sends the registration, and LoginTask logs the new user in once it
 * succeeds.
 */
package com.fenvaza.mallcomm.Registration;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.PasswordUtils;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.LoginActivity.LoginTask;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyActivity;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.Store;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.selection.CentreStores;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers a new user for a store of a centre (extra "centreid", else R.integer.centreid).
 * - The centre's stores come from organisations/get; once an e-mail is typed, only the stores
 *   that list its domain are offered (all of them when none does).
 * - The centre's terms (centres/registration_terms → results {id, terms:"<html>"}) must be
 *   accepted through PolicyActivity.launchForResult before the request is sent.
 * - The request, profiles/register, is signed with the registration's ids (buildRegistrationUrl);
 *   its reply is the new profile. The new user is then logged in with LoginTask.
 */
public class RegisterActivity extends BaseActivity {
    /**
     * Request code for the terms screen; its answer arrives in onActivityResult.
     */
    static final int REQUEST_TERMS = 300;

    /**
     * Shared by every step: centreId is set in onCreate and localId on register, and the other ids
     * stay 0, so they fall back to the stored ones.
     */
    private final RegistrationParams ids = new RegistrationParams();
    private CentreStores centreStores;
    /**
     * Matches the spinner's items one for one, so a spinner position indexes straight into it;
     * empty until the stores have loaded.
     */
    private List<Store> offeredStores = new ArrayList<>();
    /**
     * Null when the centre has no terms or they have not loaded; registration then skips the terms
     * step and sends termsid 0.
     */
    private PolicyHelper terms;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText passwordField;
    private EditText retypePasswordField;
    private Spinner storeSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ThemeHelper.setupLogo(this, true);
        setTitle(R.string.title_activity_register);

        ids.centreId = getIntent().getIntExtra("centreid", MallcommApplication.getIntegerResource(R.integer.centreid));

        firstNameField = findViewById(R.id.register_first_name);
        lastNameField = findViewById(R.id.register_last_name);
        emailField = findViewById(R.id.email);
        phoneField = findViewById(R.id.register_phone);
        passwordField = findViewById(R.id.password);
        retypePasswordField = findViewById(R.id.register_retype_password);
        storeSpinner = findViewById(R.id.register_store);
        emailField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                showStores();
            }
        });
        findViewById(R.id.register_button).setOnClickListener(v -> attemptRegister());

        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queueing
        // behind them.
        new LoadCentreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Offers the centre's stores, narrowed to the e-mail's domain when it has one.
     */
    private void showStores() {
        // Until LoadCentreTask succeeds there is nothing to offer, and the spinner stays as it
        // was.
        if (centreStores == null) {
            return;
        }
        CentreStores shown = centreStores;
        String email = emailField.getText().toString().trim();
        int at = email.lastIndexOf('@');
        if (at >= 0 && at < email.length() - 1) {
            shown = centreStores.filterByDomain(email.substring(at + 1).toLowerCase());
        }
        offeredStores = shown.stores;
        List<String> names = new ArrayList<>();
        for (Store store : offeredStores) {
            names.add(store.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        storeSpinner.setAdapter(adapter);
    }

    private void attemptRegister() {
        AppHelper.hideKeyboard(this);
        EditText wrong = null;
        // Every listed field has its error cleared, but only the first empty one is flagged; the
        // phone is optional.
        for (EditText field : new EditText[]{firstNameField, lastNameField, emailField, passwordField}) {
            field.setError(null);
            if (wrong == null && TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.error_field_required));
                wrong = field;
            }
        }
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // Each later check runs only when everything before it passed, so only one error shows at
        // a time.
        if (wrong == null && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.error_invalid_email));
            wrong = emailField;
        }
        if (wrong == null && !PasswordUtils.isStrongPassword(password)) {
            passwordField.setError(getString(R.string.register_weak_password));
            wrong = passwordField;
        }
        if (wrong == null && !password.equals(retypePasswordField.getText().toString())) {
            retypePasswordField.setError(getString(R.string.register_passwords_differ));
            wrong = retypePasswordField;
        }
        if (wrong != null) {
            wrong.requestFocus();
            return;
        }
        // Refreshes the list for the current e-mail even if focus never left the field.
        showStores();
        int position = storeSpinner.getSelectedItemPosition();
        // Catches an empty list, for example stores not yet loaded, where the spinner reports -1.
        if (position < 0 || position >= offeredStores.size()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.register_pick_store)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        ids.localId = offeredStores.get(position).id;

        if (terms != null) {
            // The registration waits for the terms to be accepted; onActivityResult starts it.
            PolicyActivity.launchForResult(this, ids, terms, getString(R.string.terms_happy_to_continue), REQUEST_TERMS);
        } else {
            new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // PolicyFragment answers an accepted policy with RESULT_FIRST_USER.
        if (requestCode == REQUEST_TERMS && resultCode == RESULT_FIRST_USER) {
            // Any other answer, such as Back, sends nothing and leaves the form as it is.
            new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches the centre's stores and terms; a failure offers a retry.
     */
    private class LoadCentreTask extends ProgressTask {
        /**
         * Results are kept on the task and copied to the activity only in onResult on a success,
         * so a failed load changes nothing.
         */
        private CentreStores stores;
        private PolicyHelper loadedTerms;

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult result = ApiCalls.OrganisationApi.getOrganisation(ids.centreId).await();
            if (!result.isSuccess()) {
                return result;
            }
            stores = (CentreStores) result.getData();
            // The terms request decides the outcome, so a failed terms fetch offers a retry even
            // though the stores loaded.
            result = ApiCalls.CentreApi.getRegistrationTerms(ids.centreId).await();
            JSONObject json = result.getResultsObject();
            // A successful reply without "terms" leaves the centre with no terms step.
            if (result.isSuccess() && json != null && json.has("terms")) {
                loadedTerms = new PolicyHelper(PolicyHelper.PolicyType.TermsAndConditions, JsonHelper.getInt(json, "id"), JsonHelper.getString(json, "terms"));
            }
            return result;
        }

        @Override
        protected void onResult(ApiResult result) {
            if (result.isSuccess()) {
                centreStores = stores;
                terms = loadedTerms;
                showStores();
            } else {
                DialogHelper.showRetryDialog(RegisterActivity.this, new DialogHelper.RetryListener() {
                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onRetry() {
                        new LoadCentreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        }
    }

    /**
     * Sends the registration, then logs the new user in.
     */
    private class RegisterTask extends ProgressTask {
        /**
         * The field values are read when the task is built, on the main thread, because
         * doInBackground cannot touch views.
         */
        private final String email = emailField.getText().toString().trim();
        private final String password = passwordField.getText().toString();
        private final String firstName = firstNameField.getText().toString().trim();
        private final String lastName = lastNameField.getText().toString().trim();
        private final String phone = phoneField.getText().toString().trim();

        @Override
        protected ApiResult doInBackground(Void... params) {
            // The password goes out only as its MD5 and its SHA-256 in Base64; termsid is 0 when
            // the centre has no terms.
            String url = new AppHelper().buildRegistrationUrl(ids, "profiles/register",
                    "firstname=" + firstName, "lastname=" + lastName, "email=" + email, "phone=" + phone,
                    "password=" + AppHelper.md5(password), "password_sha=" + AppHelper.sha256Base64(password),
                    "termsid=" + (terms != null ? terms.getId() : 0),
                    "uid=" + AppHelper.getAndroidId());
            return JsonHelper.fetchResult(url, false);
        }

        @Override
        protected void onResult(ApiResult result) {
            if (result.isSuccess()) {
                // The same e-mail and password just registered are used for the login.
                new LoginTask(email, password, RegisterActivity.this, null).execute();
            } else {
                // On failure, the server's message is shown, and the form stays filled in.
                result.showDialog(RegisterActivity.this);
            }
        }
    }
}
