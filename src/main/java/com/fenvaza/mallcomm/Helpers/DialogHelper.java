package com.fenvaza.mallcomm.Helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.oneview.R;

import org.json.JSONObject;

/**
 * The app's common dialogs: a plain alert, the retry dialog after a failed request, the exit
 * dialog and the e-mail validation alert.
 */
public class DialogHelper {

    /** The two outcomes of the retry dialog. */
    public interface RetryListener {
        void onRetry();

        void onCancel();
    }

    // region alert

    /** An alert with one button; the listener (may be null) runs when it is pressed. */
    public static Dialog createAlert(Context context, String title, String message, boolean cancelable,
                                     String button, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button, listener)
                .create();
    }

    /** An alert with one button that just closes it. */
    public static Dialog createAlert(Context context, String title, String message, boolean cancelable, String button) {
        return createAlert(context, title, message, cancelable, button, null);
    }

    // endregion

    // region retry

    /**
     * Tells that the request failed for want of a connection, and offers Retry and Cancel. It
     * cannot be dismissed otherwise, so exactly one of the listener's two methods runs.
     */
    public static Dialog showRetryDialog(Context context, final RetryListener listener) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.retry_dialog_title)
                .setMessage(R.string.retry_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry_dialog_retry, (d, which) -> listener.onRetry())
                .setNegativeButton(R.string.retry_dialog_cancel, (d, which) -> listener.onCancel())
                .create();
        dialog.show();
        return dialog;
    }

    /** Retry runs the action; Cancel does nothing. */
    public static Dialog showRetryDialog(Context context, final Runnable retry) {
        return showRetryDialog(context, new RetryListener() {
            @Override
            public void onRetry() {
                retry.run();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** Retry runs the click listener; Cancel does nothing. */
    public static Dialog showRetryDialog(Context context, final DialogInterface.OnClickListener retry) {
        return showRetryDialog(context, new RetryListener() {
            @Override
            public void onRetry() {
                retry.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    // endregion

    /** Asks whether to leave the app; Yes closes the main screen. */
    public static void showExitDialog(final MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_yes, (dialog, which) -> activity.finish())
                .setNegativeButton(R.string.exit_dialog_no, null)
                .show();
    }

    /**
     * The e-mail address of the account is not verified yet: the alert of the registration
     * alerts reply ("registration_alert_email": title, message) says so, and its only way out is
     * logging out.
     */
    public static void showEmailValidationAlert(final MainActivity activity, JSONObject registrationAlerts) {
        if (activity.isFinishing()) {
            return;
        }
        JSONObject alert = registrationAlerts != null ? registrationAlerts.optJSONObject("registration_alert_email") : null;
        String title = activity.getString(R.string.email_validation_title);
        String message = activity.getString(R.string.email_validation_message);
        if (alert != null) {
            title = alert.optString("title", title);
            message = alert.optString("message", message);
        }
        createAlert(activity, title, message, false, activity.getString(R.string.email_validation_logout),
                (dialog, which) -> LogoutActivity.start(activity)).show();
    }
}
