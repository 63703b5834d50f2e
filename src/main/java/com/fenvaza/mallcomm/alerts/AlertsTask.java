/*
 * Fetches the server's pending alerts off the main thread and shows the first one as a dialog. Its
 * buttons report analytics, and the positive button also opens a screen chosen by the alert's
 * type. start checks login, active account and policy acceptance, then runs the task;
 * doInBackground calls the API and onPostExecute passes the first parsed alert to showAlertDialog.
 * The static shownAlerts map is shared by every task in the process, so each alert id gets at most
 * one dialog and one analytics report until the process ends.
 */
package com.fenvaza.mallcomm.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.fenvaza.mallcomm.DataBaseWithORM.DBCategoryAccountConnection;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyActivity;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultListener;

import java.util.List;

import org.json.JSONArray;

public class AlertsTask extends AsyncTask<String, Integer, List<Alert>> {
    // Per alert id: 1 = dialog shown, 2 = analytics sent
    private static final SparseIntArray shownAlerts = new SparseIntArray();

    /**
     * Used for dialogs and activity launches; showAlertDialog casts it to Activity, so the task
     * expects to be started with one.
     */
    Context context;

    private AlertsTask(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the call fails or has no results array, which onPostExecute treats as
     * nothing to show.
     */
    private List<Alert> fetchAlerts() {
        ApiResult result = ApiCalls.alerts().await();
        if (result.isSuccess()) {
            JSONArray json = result.getResultsArray();
            if (json != null) {
                return Alert.listFromJson(json);
            }
        }
        return null;
    }

    private void openLogout() {
        Logger.debug("AppAlertsTask", "Logout alert.");
        // Uses the application context rather than the task's Activity.
        LogoutActivity.logout(MallcommApplication.getAppContext());
    }

    private void trackAlert(final Alert alert, final String buttonName) {
        synchronized (shownAlerts) {
            // States 0 and 1 both pass, so a click is reported even if the id was never marked
            // shown; setting 2 before the call means a second click on the same alert sends
            // nothing.
            if (shownAlerts.get(alert.alertId, 0) <= 1) {
                // this was to ensure it is not sent twice
                shownAlerts.put(alert.alertId, 2);

                // track
                ApiCalls.analyticsAlert(alert.alertId, buttonName).startInBackground(new ResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        // The result is only logged; a failed report is not retried and the id
                        // stays at 2.
                        Logger.debug("AppAlerts analytics", "success = " + result.isSuccess());
                    }
                });

            }
        }
    }

    /**
     * Returns silently when the category, account or role id is not positive. A null category or a
     * missing active account ends in the caught NullPointerException.
     */
    private void openCategory(Alert alert) {
        try {
            int categoryId = alert.category.id;
            if (categoryId <= 0) { return; }
            int accountId = ProfileHelper.getInstance().activeAccount.localId;
            int roleId = ProfileHelper.getInstance().activeAccount.roleId;
            if (accountId <= 0 || roleId <= 0) { return; }

            // Makes sure a category-account record exists for this role before the category is
            // opened.
            DBCategoryAccountConnection.getOrCreate(categoryId, accountId, roleId);

            NavigationTarget target = NavigationManager.getInstance().selectDashboard();
            AppHelper.openCategory(context, alert.title, alert.category, target);
        }
        catch (NullPointerException e){
            MallcommApplication.reportException(e);
        }
    }

    private void openStream(Alert alert) {
        // With no stream the click opens nothing.
        if (alert.stream != null) {
            NavigationTarget target = NavigationManager.getInstance().selectDashboard();
            if (alert.category != null) {
                // Copies the alert's category id and type onto the stream object itself before
                // opening it; without a category the stream keeps its own values.
                alert.stream.categoryId = alert.category.id;
                alert.stream.categoryType = alert.category.type;
            }
            AppHelper.openNewStream(context, alert.title, alert.stream, target);
        }
    }

    private void openMain() {
        MainActivity activity = MainActivity.getInstance();
        // Nothing happens when no MainActivity instance is available.
        if (activity != null) {
            activity.navigateTo(NavigationManager.getInstance().selectDashboard());
        }
    }

    /**
     * Opens the terms and conditions with the default back behaviour.
     */
    private void openPolicy() {
        PolicyActivity.startWithBackAction(context,PolicyHelper.PolicyType.TermsAndConditions, PolicyActivity.BackAction.Default);
    }

    /**
     * Returns false without starting anything when the user isn't logged in, has no active
     * account, or still has terms or privacy to accept; true means a task was started, not that a
     * dialog will appear.
     */
    public static boolean start(Activity activity) {
        // Don't show alerts when terms or privacy still needs to be shown or accepted.
        if (!(MallcommApplication.isLoggedIn() && MallcommApplication.hasActiveAccount())
                || PolicyHelper.needsAcceptance(PolicyHelper.PolicyType.TermsAndConditions)
                || PolicyHelper.needsAcceptance(PolicyHelper.PolicyType.PrivacyPolicy)){
            return false;
        }

        Logger.debug("AppAlertsTask", "Run");
        new AlertsTask(activity).execute();
        return true;
    }

    private void showAlertDialog(final Alert alert) {
        Logger.debug("AppAlertsTask", "showAlertDialog");
        // An activity left before the fetch ended can't show it; the alert stays unshown for a later run.
        if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) return;
        boolean show = false;
        // Marking the id 1 under the lock before building the dialog means another task finishing
        // for the same alert finds 1 and shows nothing.
        synchronized (shownAlerts) {
            if (shownAlerts.get(alert.alertId, 0) <= 0) {
                shownAlerts.put(alert.alertId, 1);
                show = true;
            }
        }

        if (show) {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            // Back presses and outside taps don't close it while it has a button, so the dialog
            // ends through a button, and the button is what triggers tracking.
            adb.setCancelable(TextUtils.isEmpty(alert.actionButton) && TextUtils.isEmpty(alert.cancelButton));

            if (alert.title != null) {
                adb.setTitle(alert.title);
            }
            if (alert.content != null) {
                adb.setMessage(alert.content);
            }
            // An action button is added only for non-empty text, so an alert without one can only
            // be closed by its cancel button or, with neither, by back or an outside tap.
            if (alert.actionButton != null && !alert.actionButton.equals("")) {
                adb.setPositiveButton(alert.actionButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.debug("AppAlertsTask", "onClick positive button");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        trackAlert(alert, alert.actionButton);
                        // typeId chooses the action: 1 logout, 2 category, 3 stream, 4 terms, 5
                        // store page, 6 dashboard; any other value, including the default 0, only
                        // logs.
                        switch (alert.typeId) {
                            case 1:
                                openLogout();
                                break;
                            case 2:
                                openCategory(alert);
                                break;
                            case 3:
                                openStream(alert);
                                break;
                            case 4:
                                openPolicy();
                                break;
                            case 5:
                                openAppStore();
                                break;
                            case 6:
                                openMain();
                                break;
                            default:
                                Logger.debug("AppAlertsTask","Default alert.");
                                break;
                        }
                    }
                });
            }

            if (alert.cancelButton != null && !alert.cancelButton.equals("")) {
                adb.setNegativeButton(alert.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The cancel button only tracks; it never navigates.
                        trackAlert(alert, alert.cancelButton);
                    }
                });
            }

            AlertDialog ad = adb.create();
            // An image alert with a URL replaces the dialog body with a layout whose image view
            // ImageLoader fills from that URL; without a URL it is logged and shown as a plain
            // dialog.
            if (alert.isImage) {
                if (alert.imageUrl != null) {
                    Logger.debug("AppAlertsTask","Show alert with image.");
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.alert_dialog_with_image, null);
                    ImageView iv = layout.findViewById(R.id.goProDialogImage);
                    ImageLoader.getInstance().load(alert.imageUrl).into(iv);
                    ad.setView(layout);
                    // Requested before show(), as window features must be set before the dialog's
                    // content is installed.
                    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
                else {
                    Logger.error("AppAlertsTask", "Image should be here.");
                }
            }
            Logger.debug("AppAlertsTask", "show()");
            ad.show();
        }
    }

    @Override
    protected List<Alert> doInBackground(String... strings) {
        return fetchAlerts();
    }

    @Override
    protected void onPostExecute(List<Alert> list) {
        if (list != null) {
            Logger.debug("AppAlertsTask", String.valueOf(list.size()));
            // Only the first alert is shown; if the server still lists an already shown alert
            // first, later runs in this process show nothing.
            if (list.size() > 0 && list.get(0) != null) {
                showAlertDialog(list.get(0));
            }
        }
    }

    public void openAppStore() {
        Logger.debug("AppAlertsTask","Open Sample App on the appstore");
        final String appPackageName = context.getPackageName();
        try {
            // Tries the store app's market: link first; when no activity handles it, the same
            // details page is opened through the https URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
