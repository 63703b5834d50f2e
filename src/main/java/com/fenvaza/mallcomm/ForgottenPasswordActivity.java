package com.fenvaza.mallcomm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.result.ApiResult;

/**
 * Asks the server to reset the password of an e-mail (profiles/forgotten_password?email); the
 * server sends the user a link. The reply's message is shown, and a success closes the screen.
 */
public class ForgottenPasswordActivity extends BaseActivity {
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        ThemeHelper.setupLogo(this, true);
        setTitle(R.string.title_activity_forgotten_password);

        emailField = findViewById(R.id.email);
        findViewById(R.id.reset_password_button).setOnClickListener(v -> requestReset());
    }

    private void requestReset() {
        AppHelper.hideKeyboard(this);
        String email = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.error_invalid_email));
            return;
        }
        new ResetTask(email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ResetTask extends ProgressTask {
        private final String email;

        ResetTask(String email) {
            this.email = email;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return JsonHelper.fetchResult(new AppHelper().buildApiUrl("profiles/forgotten_password", "email=" + email, "uid=" + AppHelper.getAndroidId()), false);
        }

        @Override
        protected void onResult(ApiResult result) {
            if (result.isSuccess()) {
                new AlertDialog.Builder(ForgottenPasswordActivity.this)
                        .setMessage(R.string.forgotten_password_sent)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .show();
            } else {
                result.showDialog(ForgottenPasswordActivity.this);
            }
        }
    }
}
