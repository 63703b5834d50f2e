/*
 * Decides what a user sees when the main activity calls enforceAccess. It works from login state,
 * the profile id, policy acceptance and the blocked, email_verified and approved ints in the
 * UserPrefs preferences. The resolved AccessState either logs out, opens a policy dialog, shows
 * content, or fetches registration alerts from the API. For the approval stage it then chooses
 * between a success alert, an unlimited demo notice, a free-trial countdown and a blocking
 * approval dialog, and dialog callbacks later move the shared state to SHOW_CONTENT. Separately,
 * onStartCheck and onResumeCheck count calls and periodically refresh the account, running
 * background tasks only when its settings are unchanged.
 */
package com.fenvaza.mallcomm.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyActivity;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.TaskScheduler;

import org.json.JSONObject;

public class AccessGate {
    /**
     * Created lazily on the first getInstance call; getInstance is synchronized, so two threads
     * calling it first still get one instance.
     */
    private static AccessGate instance = null;

    public static synchronized AccessGate getInstance() {
        if (instance == null)
            instance = new AccessGate();
        return instance;
    }

    /**
     * Dropping the instance discards state, the cached registration JSON, alertShown and
     * retryCount. The next getInstance builds a new instance and fetches the preferences object
     * again.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Fetched at construction from the application context, so it does not depend on any activity.
     * resolveAccessState reads the blocked, email_verified and approved ints from it, each
     * defaulting to 0 when absent.
     */
    private SharedPreferences prefs = MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

    enum AccessState {
        SHOW_CONTENT,
        SHOW_PRIVACY_POLICY,
        SHOW_TERMS_AND_CONDITIONS,
        SHOW_EMAIL_VALIDATION_ALERT,
        SHOW_APPROVAL_ALERT,
        LOGOUT
    }
    /**
     * Last resolved or entered state, which isContentShown compares against SHOW_CONTENT. It is
     * null until enforceAccess first runs.
     */
    private AccessState state;

    /**
     * Registration alerts JSON from the last successful fetch. Only a later success overwrites it
     * and nothing clears it, so after one fetch succeeds, a later failed fetch reuses the older
     * JSON instead of showing the retry dialog.
     */
    private JSONObject statusJson = null;
    /**
     * Set when processRegistration picks the success, demo or time-left message, and never reset
     * on this instance; hasShownAlert exposes it.
     */
    private boolean alertShown = false;
    /**
     * Counter shared by onResumeCheck and onStartCheck; submitPendingTasks sets it back to 0.
     */
    private int retryCount = 0;

    private AccessGate() { }

    public void log(String text) {
        Logger.debug("LoginHelper", text);
    }

    /**
     * Stores the resolved state before acting, so isContentShown reflects it at once, then runs
     * exactly one branch. Only SHOW_CONTENT shows content immediately; the alert branches may move
     * state to SHOW_CONTENT later from a dialog callback.
     */
    public void enforceAccess(MainActivity activity) {
        state = resolveAccessState(activity);
        log("action: " + state.name());

        switch (state) {
            case LOGOUT:
                activity.logout();
                break;

            case SHOW_PRIVACY_POLICY:
                showPrivacyPolicy(activity);
                break;

            case SHOW_TERMS_AND_CONDITIONS:
                showTermsAndConditions(activity);
                break;

            case SHOW_CONTENT:
                showContent2(activity);
                break;

            case SHOW_EMAIL_VALIDATION_ALERT:
                checkEmailValidation(activity);
                break;

            case SHOW_APPROVAL_ALERT:
                loadApprovalAlert(activity);
                break;
        }
    }

    private void showPrivacyPolicy(MainActivity activity) {
        activity.prepareForPolicy();
        PolicyActivity.showPolicyDialog(activity, 200, PolicyHelper.PolicyType.PrivacyPolicy);
    }

    private void showTermsAndConditions(MainActivity activity) {
        activity.prepareForPolicy();
        PolicyActivity.showPolicyDialog(activity, 200, PolicyHelper.PolicyType.TermsAndConditions);
    }

    /**
     * The activity is checked before the request and again in the callback, because the response
     * can arrive after the activity has started finishing. When nothing usable is cached, the
     * retry dialog is given this same method as its retry action.
     */
    private void checkEmailValidation(MainActivity activity) {
        if(activity.isFinishing()) return;
        ApiCalls.CentreApi.getRegistrationAlerts().startWith(result -> {
                if (activity.isFinishing()) return;
                if (result.isSuccess() && result.hasJson()) {
                    statusJson = result.getJson();
                }
                if(statusJson == null) {
                    DialogHelper.showRetryDialog(activity, () -> checkEmailValidation(activity));
                } else {
                    DialogHelper.showEmailValidationAlert(activity, statusJson);
                }
        });
    }

    /**
     * Uses the same fetch as checkEmailValidation, but a usable JSON goes to processRegistration
     * to pick the approval-stage message.
     */
    private void loadApprovalAlert(MainActivity activity) {
        if(activity.isFinishing()) return;
        ApiCalls.CentreApi.getRegistrationAlerts().startWith(result -> {
                if (activity.isFinishing()) return;
                if (result.isSuccess() && result.hasJson()) {
                    statusJson = result.getJson();
                }
                if(statusJson == null) {
                    DialogHelper.showRetryDialog(activity, () -> loadApprovalAlert(activity));
                } else {
                    processRegistration(activity, statusJson);
                }
        });
    }

    /**
     * Picks one message in priority order: the server's success alert, the unlimited demo flag,
     * the remaining free trial, then the approval dialog. A missing required key or a null active
     * account throws into the catch, which reports it and starts LogoutActivity.
     */
    private void processRegistration(MainActivity activity, JSONObject json) {
        if(activity.isFinishing()) return;
        try {
           JSONObject successRegistration = JsonHelper.getJsonObjectOrNull(json, "registration_alert_success");
           if(successRegistration != null) {
               // While now is before enddate, the success title and message are shown and OK leads
               // to content; once enddate has passed, the approval dialog is shown instead. The
               // return keeps either path from reaching the demo and trial checks.
               String enddate = successRegistration.getString("enddate");
               long endTime = AppHelper.toMillis(AppHelper.parseDate(enddate));
               if (System.currentTimeMillis() > endTime) {
                   showApprovalAlert(activity, json);
               } else {
                   alertShown = true;
                   String title = successRegistration.getString("title");
                   String message = successRegistration.getString("message");
                   showAlert(activity, title, message, true);
               }
               return;
        }
            if(MallcommApplication.getBooleanResource(R.bool.unlimited_demo)) {
                alertShown = true;
                showUnlimitedDemoMessage(activity);
                return;
            }
            UserAccount account = ProfileHelper.getInstance().getActiveAccount();
            // setupTime is subtracted from seconds, so it is treated as epoch seconds, and
            // dividing by 86400 gives fractional days. Example: setup 3.5 days ago with daysFree
            // 14 gives 14 - 3.5 = 10.5 > 0, so the time-left message shows; with daysFree 0 the
            // approval dialog shows at once.
            long secondsNow = (System.currentTimeMillis()/1000);
            double diff = secondsNow - account.setupTime;
            diff = diff/86400;
            double daysFree = MallcommApplication.getIntegerResource(R.integer.daysFree);
            if(daysFree - diff > 0) {
                alertShown = true;
                // Passes the whole-day allowance and the raw seconds since setup;
                // showTimeLeftMessage2 picks its own unit from them.
                showTimeLeftMessage2(activity, (int) daysFree, secondsNow - account.setupTime);
            } else {
                showApprovalAlert(activity, json);
            }

        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
            LogoutActivity.start(MallcommApplication.getAppContext());
        }
    }

    private void showUnlimitedDemoMessage(MainActivity activity) {
        if(activity.isFinishing()) return;
        // Content is shown before the optional dialog so the dialog appears over it, and its OK
        // handler only closes it. An empty unlimited_demo_message skips the dialog.
        state = AccessState.SHOW_CONTENT;
        showContent2(activity);
        String unlimitedDemoMessage = activity.getString(R.string.unlimited_demo_message);
        if(unlimitedDemoMessage.length() > 0) {
            Dialog dialog = DialogHelper.createAlert(activity, activity.getString(R.string.information), unlimitedDemoMessage, Boolean.TRUE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { }
            });
            if(dialog != null)
                dialog.show();
        }
    }

    /**
     * Works down from days to hours, minutes and seconds, using the first unit whose remaining
     * amount is at least 1, then fills the days_left template: ?1 gets the floored amount, ?2 and
     * ?3 two unit words. Example: daysFree 14 with 13.5 days since setup leaves 0.5 days, so hours
     * are used: 336 - 324 = 12, giving ?1 = 12 with time_hours and time_hours_2.
     */
    private void showTimeLeftMessage2(MainActivity activity, int daysFree, double secondsSinceSetup) {
        if(activity.isFinishing()) return;
        Logger.debug("DashboardFragment", "showTimeLeftMessage()");
        String msg = activity.getString(R.string.days_left);
        String picker1;
        String picker2;
        double daysSinceSetup = secondsSinceSetup / 86400;
        double timeLeft = daysFree - daysSinceSetup;

        // The == 1 branches match only an exact remainder of 1; 2.7 days takes the plural branch
        // and shows 2 after flooring.
        if(timeLeft == 1) {
            picker1 = activity.getString(R.string.time_day);
            picker2 = picker1;
        } else if(timeLeft > 1) {
            picker1 = activity.getString(R.string.time_days);
            picker2 = activity.getString(R.string.time_days_2);
        } else {
            double hoursFree = daysFree * 24.0;
            double hoursSinceSetup = secondsSinceSetup / 3600;
            timeLeft = hoursFree - hoursSinceSetup;
            if(timeLeft == 1) {
                picker1 = activity.getString(R.string.time_hour);
                picker2 = picker1;
            } else if(timeLeft > 1) {
                picker1 = activity.getString(R.string.time_hours);
                picker2 = activity.getString(R.string.time_hours_2);
            } else {
                double minutesFree = hoursFree * 60;
                double minutesSinceSetup = secondsSinceSetup / 60;
                timeLeft = minutesFree - minutesSinceSetup;
                if(timeLeft == 1) {
                    picker1 = activity.getString(R.string.time_minute);
                    picker2 = picker1;
                } else if(timeLeft > 1) {
                    picker1 = activity.getString(R.string.time_minutes);
                    picker2 = activity.getString(R.string.time_minutes_2);
                } else {
                    // Seconds are the last resort and have no singular branch.
                    double secondsFree = hoursFree * 3600;
                    timeLeft = secondsFree - secondsSinceSetup;
                    picker1 = activity.getString(R.string.time_seconds);
                    picker2 = picker1;
                }
            }
        }
        String left = String.valueOf((int) Math.floor(timeLeft));
        msg = msg.replace("?1", left);
        msg = msg.replace("?2", picker1);
        msg = msg.replace("?3", picker2);

        Dialog alert = DialogHelper.createAlert(activity, activity.getString(R.string.information), msg, Boolean.FALSE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // State becomes SHOW_CONTENT only when the user taps OK, not when the message
                // opens.
                state = AccessState.SHOW_CONTENT;
                showContent2(activity);
            }
        });
        alert.show();
    }

    /**
     * Builds a non-cancelable dialog from registration_alert_approval, so the user must pick a
     * button. The button labelled from buttons.cancel calls onAccessDeclined, and the logout
     * button starts LogoutActivity. A missing key is reported and no dialog is shown.
     */
    private void showApprovalAlert(MainActivity activity, JSONObject json) {
        if(activity.isFinishing()) return;
        try {
            JSONObject approval = json.getJSONObject("registration_alert_approval");
            JSONObject buttons = approval.getJSONObject("buttons");

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(approval.getString("title"));
            builder.setMessage(approval.getString("message"));
            builder.setCancelable(false);
            builder.setPositiveButton(buttons.getString("cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                    activity.onAccessDeclined();
                }
            });
            builder.setNegativeButton(MallcommApplication.getStringResource(R.string.action_logout), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                    LogoutActivity.start(activity);
                }
            });

            builder.create().show();

        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        }
    }

    private void showContent2(MainActivity activity) {
        Logger.debug("STARTING", "showContent()");
        activity.showContent();
    }

    /**
     * With showContent true, OK moves state to SHOW_CONTENT and shows content; with false it calls
     * onAccessDeclined. The only call here passes true.
     */
    private void showAlert(MainActivity activity, String title, String text, boolean showContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                dialog.dismiss();
                if(showContent) {
                    state = AccessState.SHOW_CONTENT;
                    showContent2(activity);
                } else {
                    activity.onAccessDeclined();
                }
            }
        });
        builder.show();
    }

    /**
     * Checks run in a fixed order and the first match wins: blocked, privacy policy, terms,
     * unverified email, unapproved account. A user who is not logged in gets SHOW_CONTENT, and a
     * logged-in user without a profile id above 0 gets LOGOUT. Missing preference keys read as 0,
     * so no stored email_verified counts as unverified and no stored approved counts as
     * unapproved.
     */
    private AccessState resolveAccessState(MainActivity activity) {
        log("canShowContentToUser()");
        AccessState action = AccessState.SHOW_CONTENT;
        if(MallcommApplication.isLoggedIn()) {
            if(ProfileHelper.getInstance().profile.id > 0) { // valid profile found
                int blocked = prefs.getInt("blocked", 0);
                if (blocked > 0) {
                    action = AccessState.LOGOUT;
                } else if(PolicyHelper.needsAcceptance(PolicyHelper.PolicyType.PrivacyPolicy)) {
                    action = AccessState.SHOW_PRIVACY_POLICY;
                } else if(PolicyHelper.needsAcceptance(PolicyHelper.PolicyType.TermsAndConditions)) {
                    action = AccessState.SHOW_TERMS_AND_CONDITIONS;
                } else {
                    int email_verified = prefs.getInt("email_verified",0);
                    if(email_verified <= 0) {
                        action = AccessState.SHOW_EMAIL_VALIDATION_ALERT;
                    } else {
                        int valid = prefs.getInt("approved", 0);
                        if(valid <= 0) {
                            action = AccessState.SHOW_APPROVAL_ALERT;
                        }
                    }
                }
            } else {
                action = AccessState.LOGOUT;
            }
        }
        return action;
    }

    public boolean isContentShown() {
    return state == AccessState.SHOW_CONTENT;
    }

    public boolean hasShownAlert() {
        return alertShown;
    }

    /**
     * onResumeCheck and onStartCheck share retryCount, so the eleventh combined call (for example
     * 6 starts and 5 resumes) triggers submitPendingTasks, which resets the count.
     */
    public void onResumeCheck() {
        retryCount++;
        if(retryCount > 10) {
            submitPendingTasks();
        }
    }

    public void onStartCheck() {
        retryCount++;
        if(retryCount > 10) {
            submitPendingTasks();
        }
    }

    /**
     * The active account is captured before refreshAccount, so the Runnable can compare it with
     * whatever account is active when it runs; the tasks run only if isConfigCurrent finds no
     * change. retryCount is reset even when there is no usable activity.
     */
    public void submitPendingTasks() {
        MainActivity activity  = MainActivity.getInstance();
        if (activity != null && !activity.isFinishing()) {
            final UserAccount account = ProfileHelper.getInstance().getActiveAccount();
            activity.refreshAccount(new Runnable() {
                @Override
                public void run() {
                    if (isConfigCurrent(account)) {
                        TaskScheduler.runTask(TaskScheduler.TaskType.AppAlertsTask, MainActivity.getInstance());
                        TaskScheduler.runTask(TaskScheduler.TaskType.PluginDataSubmit, null);
                    }
                }
            });
        }
        retryCount = 0;
    }

    /**
     * If any listed field changed, or there was no account before, the app restarts and this
     * returns false. With no current account it logs out yet still returns true.
     */
    private boolean isConfigCurrent(UserAccount account) {
        UserAccount currentAccount = ProfileHelper.getInstance().getActiveAccount();
        if(currentAccount != null) {
            if(account == null || account.centreId != currentAccount.centreId ||
                    account.localId != currentAccount.localId ||
                    account.roleId != currentAccount.roleId ||
                    account.approved != currentAccount.approved ||
                    account.approvedStatus != currentAccount.approvedStatus ||
                    account.blocked != currentAccount.blocked ||
                    account.emailVerified != currentAccount.emailVerified) {

                MallcommApplication.restartApp();
                return false;
            }
        } else {
            MainActivity activity  = MainActivity.getInstance();
            if (activity != null) {
                activity.logout();
            }
        }
        return true;
    }
}
