/*
 * Hosts the policy screen and offers several ways to open it, which differ only in the extras
 * PolicyFragment reads. launchForResult hands over preloaded text through
 * PolicyHelper.pendingTexts. launch passes just a type. startWithBackAction and
 * launchWithBackAction also set the accept-bar text, require server acceptance and encode a
 * BackAction by name. onCreate parses that name back into backAction, and onBackPressed uses it to
 * log out, swallow the press or behave normally. showPolicyDialog decides whether a prompt dialog
 * comes before the screen.
 */
package com.fenvaza.mallcomm.Policies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Registration.RegistrationParams;
import com.fenvaza.mallcomm.oneview.R;

public class PolicyActivity extends BaseActivity {
  /**
   * null unless the OnBackPress extra is present; both null and Default fall through to
   * super.onBackPressed.
   */
  BackAction backAction;

  /**
   * The policy text is passed through the static cache keyed by policy id, not as an extra.
   * PolicyFragment reads it, and removes the entry once its screen finishes.
   */
  public static void launchForResult(Activity activity, RegistrationParams ids, PolicyHelper policy, String snackbarText, int requestCode) {
    Intent i = new Intent(activity, PolicyActivity.class);
    i.putExtra("snackbarText", snackbarText);
    i.putExtra("requestCode", requestCode);
    // Stored as a Serializable enum; PolicyFragment reads it back with getSerializable.
    i.putExtra("policyType", policy.getType());
    i.putExtra("policyId", policy.getId());
    // false makes the fragment's accept button finish without calling policy.accept.
    i.putExtra("setPolicyAccepted", false);
    i.putExtra("profileAccountIds", ids);
    // Temp store the text in a static cache
    synchronized (PolicyHelper.pendingTexts) {
      PolicyHelper.pendingTexts.put(policy.getId(), policy.getText());
    }
    activity.startActivityForResult(i, requestCode);
  }

  /**
   * Gives no snackbarText, requestCode or policyId, so the fragment loads the text itself and
   * shows no accept bar.
   */
  public static void launch(Context context, PolicyHelper.PolicyType policyType) {
    Intent intent = new Intent(context, PolicyActivity.class);
    intent.putExtra("policyType", policyType);
    intent.putExtra("setPolicyAccepted", false);
    context.startActivity(intent);
  }

  public static void startWithBackAction(Context context, PolicyHelper.PolicyType policyType, BackAction action) {
    Intent i = new Intent(context, PolicyActivity.class);
    i.putExtra("snackbarText", MallcommApplication.getStringResource(R.string.terms_happy_to_continue));
    i.putExtra("policyType", policyType);
    // true makes PolicyFragment send the acceptance to the server before finishing.
    i.putExtra("setPolicyAccepted", true);
    if (action != null) {
      // The enum travels as its name so that onCreate can turn it back with BackAction.valueOf.
      i.putExtra("OnBackPress", action.toString());
    }
    context.startActivity(i);
  }

  public static void launchWithBackAction(Activity activity, PolicyHelper.PolicyType policyType, BackAction action, int requestCode) {
    Intent i = new Intent(activity, PolicyActivity.class);
    i.putExtra("snackbarText", MallcommApplication.getStringResource(R.string.terms_happy_to_continue));
    i.putExtra("policyType", policyType);
    i.putExtra("setPolicyAccepted", true);
    if (action != null) {
      i.putExtra("OnBackPress", action.toString());
    }
    activity.startActivityForResult(i, requestCode);
  }

  static public void showPolicyDialog(final MainActivity activity, final int requestCode, final PolicyHelper.PolicyType policyType) {
    // When acceptance is required, back is disabled so the screen cannot be skipped.
    boolean mustAccept = PolicyHelper.isAcceptRequired(policyType);
    BackAction backAction = mustAccept ? PolicyActivity.BackAction.Disable : PolicyActivity.BackAction.Default;
    final String promptMessage = PolicyHelper.getPromptMessage(policyType);
    // An empty prompt message skips the dialog and opens the policy screen directly.
    if (promptMessage.length() > 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(policyType.getTitle());
      builder.setMessage(promptMessage);
      // The dialog can only be closed through its buttons.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.action_view, new DialogInterface.OnClickListener() {
        @Override
        public  void onClick(DialogInterface dialog, int which) {
          PolicyActivity.launchWithBackAction(activity, policyType, backAction, requestCode);
        }
      });

      // "Not now" exists only when acceptance is optional, and it reports the policy as handled
      // without showing it.
      if (!mustAccept) {
        builder.setNeutralButton(R.string.action_not_now, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.onPolicyHandled();
          }
        });
      }

      // Marked as prompted before the dialog is shown, whichever button is pressed afterwards.
      PolicyHelper.setPrompted(policyType);
      builder.show();
    } else {
      PolicyActivity.launchWithBackAction(activity, policyType, backAction, requestCode);
    }
  }

  @Override
  public void onBackPressed() {
    if (backAction != null) {
      switch (backAction) {
        // Hands over to LogoutActivity and returns without calling super, so this activity is not
        // finished here.
        case Logout:
          Logger.debug("PolicyActivity", "onBackPress, Logout");
          LogoutActivity.logout(this);
          return;
        case Disable:
          return;
      }
    }
  
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.policy_activity);

    Intent intent = getIntent();
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        String backActionName = extras.getString("OnBackPress");
        // valueOf throws for a name outside BackAction; the launch methods only ever write a
        // BackAction's name.
        if (backActionName != null && backActionName.length() > 0) {
          backAction = BackAction.valueOf(backActionName);
        }
      }
    }
  }

  public enum BackAction {
    Default,
    Disable,
    Logout,
  }
}
