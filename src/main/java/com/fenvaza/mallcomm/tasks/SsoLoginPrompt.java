/*
 * Handles errors from the SSO login that AuthProfileTask starts, by showing a dialog that cannot
 * be cancelled. Its negative button logs out. Its positive button retries login through
 * MainActivity with the AuthProfileTask's LoginCallback, so the retried login reports to the same
 * listener.
 */
package com.fenvaza.mallcomm.tasks;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.sso.SsoLoginListener;

class SsoLoginPrompt implements SsoLoginListener {
    final MainActivity activity;
    boolean dismissed;
    final AuthProfileTask task;

    SsoLoginPrompt(AuthProfileTask task, String email, MainActivity activity) {
        this.task = task;
        this.activity = activity;
        this.dismissed = false;
    }

    @Override
    public void onError() {
        showLoginDialog(null);
    }

    /**
     * Nothing is shown once dismissed is true. onError passes null, so the dialog then has no
     * message.
     */
    public void showLoginDialog(String errorMessage) {
        if (!this.dismissed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.sss_login_using_sso);
            builder.setMessage(errorMessage);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.action_logout, (dialog, which) -> activity.logout());
            builder.setPositiveButton(R.string.retry, (dialog, which) -> activity.retryLogin(task.callback));
            builder.create().show();
        }
    }
}
