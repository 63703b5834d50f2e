/*
 * Shows one-button alert dialogs built by DialogHelper, either from a launching Intent's extras or
 * from a Category's alert fields. showAlertFromIntent hands the Intent's extras to
 * showAlertFromBundle, and showAlert forwards to showAlertWithCallback with no callback. With a
 * callback, onDismiss runs from the OK button's click listener when a dialog is shown, or
 * immediately when none is, so follow-up work can be chained either way.
 */
package com.fenvaza.mallcomm.Helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.model.Category;

public class AlertHelper {

    public static void showAlertFromIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            showAlertFromBundle(activity, extras);
        }
    }

    public static void showAlertFromBundle(Activity activity, Bundle extras) {
        if (extras != null) {
            String title = extras.containsKey("alertTitle") ? extras.getString("alertTitle") : null;
            String message = extras.containsKey("alertMessage") ? extras.getString("alertMessage") : null;

            // An empty title is accepted, but the message needs at least one character; a missing
            // key skips the dialog.
            if (title != null && message != null && message.length() > 0) {
                Dialog dialog = DialogHelper.createAlert(activity, title, message, false, activity.getString(R.string.ok));
                dialog.show();
            }
        }
    }

    public static boolean showAlert(Activity activity, Category category) {
        return showAlertWithCallback(activity, category, null);
    }

    public static boolean showAlertWithCallback(Activity activity, Category category, final AlertCallback callback) {
        boolean showAlert = activity != null && category != null && category.alertTitle != null;
        if (showAlert) {
            // Same rule as for bundles: a title of any length, but a non-empty message.
            showAlert = category.alertMessage != null && category.alertMessage.length() > 0;
        }

        if(showAlert){
            Dialog dialog = DialogHelper.createAlert(activity, category.alertTitle, category.alertMessage, false, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(callback != null){
                        callback.onDismiss();
                    }
                }
            });
            if(dialog != null){
                dialog.show();
            }else{
                // A null dialog counts as not shown, which sends the callback down the immediate
                // path below and makes the method return false.
                showAlert = false;
            }
        }

        if(!showAlert && callback != null){
            callback.onDismiss();
        }

        return showAlert;
    }

    interface AlertCallback{
        void onDismiss();
    }
}
