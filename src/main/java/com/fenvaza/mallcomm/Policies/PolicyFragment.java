/*
 * Displays a PolicyHelper's text in a WebView and finishes the activity when the user accepts it.
 * onActivityCreated takes one of two paths, depending on the intent extras. With a positive
 * policyId, the text comes from the shared PolicyHelper.pendingTexts map, and the accept bar
 * appears when requestCode is positive. Otherwise a policy built from the type alone is filled in
 * by LoadPolicyTask, and the accept bar appears when the snackbar text is non-null. acceptPolicy
 * either finishes at once or first runs AcceptPolicyTask against the server. onDestroy drops the
 * cached text once the activity is really finishing.
 */
package com.fenvaza.mallcomm.Policies;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.Registration.RegistrationParams;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.oneview.R;

public class PolicyFragment extends Fragment {
  /**
   * Stays null if no cached text was found, in which case onActivityCreated finishes the activity.
   */
  PolicyHelper policy = null;
  boolean policyAcceptRequired = false;
  /**
   * Never left null: an absent extra is replaced with an empty instance before it reaches
   * policy.load.
   */
  RegistrationParams profileAccountIds = new RegistrationParams();

  WebView webView;

  /**
   * Requires policy to be set; it returns the title even when no activity is attached.
   */
  public String updateTitle() {
    final String title = policy.getType().getTitle();
    Activity activity = getActivity();
    if (activity != null) {
      Toolbar toolbar = activity.findViewById(R.id.toolbar);
      toolbar.setTitle(title);
      activity.setTitle(title);
    }

    return title;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();
    if (activity != null) {
      Intent intent = activity.getIntent();
      if (intent != null) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
          String snackbarText = extras.getString("snackbarText", null);
          // Here the request code only controls the accept bar; the result itself is delivered
          // through setResult.
          int requestCode = extras.getInt("requestCode", 0);
          PolicyHelper.PolicyType policyType = (PolicyHelper.PolicyType) extras.getSerializable("policyType");
          int policyId = extras.getInt("policyId", 0);
          policyAcceptRequired = extras.getBoolean("setPolicyAccepted", false);
          profileAccountIds = extras.getParcelable("profileAccountIds");
          if (profileAccountIds == null) {
            profileAccountIds = new RegistrationParams();
          }

          // If the cache entry is gone, for example because the screen that read it has finished,
          // policy stays null and the activity finishes below.
          if (policyId > 0) {
            // Locks the same map that PolicyActivity.launchForResult writes under this lock.
            synchronized (PolicyHelper.pendingTexts) {
              if (PolicyHelper.pendingTexts.containsKey(policyId)) {
                // Kept for a recreated screen; onDestroy removes it once the screen finishes.
                policy = new PolicyHelper(policyType, policyId, PolicyHelper.pendingTexts.get(policyId));
                updateTitle();
                webView.loadDataWithBaseURL(null, policy.getText(), "text/html", "utf-8", null);
                // For example, launchForResult with requestCode 0 shows the text but no accept
                // bar.
                if (requestCode > 0) {
                  ViewGroup group = activity.findViewById(R.id.policy_accept_group);
                  TextView textView = group.findViewById(R.id.policy_accept_text);
                  Button button = group.findViewById(R.id.policy_accept_button);
                  if (snackbarText != null) {
                    textView.setText(snackbarText);
                  }
                  button.setText(R.string.action_accept);
                  button.setOnClickListener(v -> acceptPolicy());
                  group.setVisibility(View.VISIBLE);
                }
              }
            }
          } else {
            // Only the type is known here; policy.load in LoadPolicyTask fetches the text.
            policy = new PolicyHelper(policyType);
            updateTitle();
            // THREAD_POOL_EXECUTOR lets the load run in parallel rather than queueing on
            // AsyncTask's serial default.
            new LoadPolicyTask(snackbarText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        }
      }

      if (policy == null) {
        activity.finish();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Activity activity = getActivity();
    // isFinishing is false when the activity is destroyed only to be recreated, so the entry is
    // removed just on the final destroy.
    if (activity != null && activity.isFinishing() && policy != null) {
      synchronized (PolicyHelper.pendingTexts) {
        PolicyHelper.pendingTexts.remove(policy.getId());
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.policy_fragment, container, false);
    webView = view.findViewById(R.id.policy_webview);
    // Applies to WebView content that declares no charset of its own.
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    return view;
  }

  public void acceptPolicy() {
    // When acceptance is required, the server must confirm it before the screen finishes;
    // otherwise it finishes at once.
    if (policyAcceptRequired) {
      (new AcceptPolicyTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      finishAccepted();
    }
  }

  public void finishAccepted() {
    Activity activity = getActivity();
    if (activity != null) {
      // RESULT_FIRST_USER (1), not RESULT_OK (-1), so callers must check for RESULT_FIRST_USER.
      activity.setResult(Activity.RESULT_FIRST_USER);
      activity.finish();
    }
  }

  /**
   * onPreExecute shows the progress dialog on the UI thread, doInBackground runs policy.load on a
   * worker thread, and onPostExecute renders the text or offers a retry back on the UI thread.
   */
  private class LoadPolicyTask extends AsyncTask<String, Void, ResultCode> {
    ProgressDialog dialog;
    String messageText;

    public LoadPolicyTask(String messageText) {
      this.messageText = messageText;
    }

    protected ResultCode doInBackground(String... args) {
      return policy.load(getContext(), profileAccountIds);
    }

    protected void onPostExecute(ResultCode result) {
      Activity activity = getActivity();
      // The dialog is dismissed only while the activity is alive and not finishing.
      if (activity != null && !activity.isFinishing()) {
        dialog.dismiss();
      }

      if (result == ResultCode.Success) {
        webView.loadData(policy.getText(), "text/html; charset=UTF-8", null);
        // A null messageText shows the text only, with no way to accept.
        if (messageText != null && activity != null) {
          ViewGroup group = activity.findViewById(R.id.policy_accept_group);
          TextView view = group.findViewById(R.id.policy_accept_text);
          Button button = group.findViewById(R.id.policy_accept_button);
          view.setText(messageText);
          button.setText(R.string.action_accept);
          button.setOnClickListener(v -> acceptPolicy());
          group.setVisibility(View.VISIBLE);
        }
      } else {
        DialogHelper.showRetryDialog(getActivity(), new DialogHelper.RetryListener() {
          @Override
          public void onCancel() {
            getActivity().onBackPressed();
          }

          // A retry builds a new task, because an AsyncTask instance can be executed only once.
          @Override
          public void onRetry() {
            (new LoadPolicyTask(messageText)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        });
      }
    }

    protected void onPreExecute() {
      dialog = ProgressDialog.show(getContext(), getString(R.string.please_wait), getString(R.string.fetching_data));
    }
  }

  /**
   * Sends the acceptance through policy.accept off the UI thread; on success the screen finishes
   * and MainActivity is told, and on failure a retry dialog appears.
   */
  private class AcceptPolicyTask extends AsyncTask<String, Void, ResultCode> {
    ProgressDialog dialog;

    protected ResultCode doInBackground(String... args) {
      return policy.accept(getContext());
    }

    protected void onPostExecute(ResultCode result) {
      dialog.dismiss();
      if (result == ResultCode.Success) {
        // The result is set first, then the MainActivity instance, if one exists, is told the
        // policy was handled.
        finishAccepted();
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
          mainActivity.onPolicyHandled();
        }
      } else {
        DialogHelper.showRetryDialog(getActivity(), new DialogHelper.RetryListener() {
          @Override
          public void onCancel() {
            getActivity().onBackPressed();
          }

          @Override
          public void onRetry() {
            (new AcceptPolicyTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        });
      }
    }

    protected void onPreExecute() {
      // The progress dialog is titled with the policy type's title.
      dialog = ProgressDialog.show(getContext(), policy.getType().getTitle(), getString(R.string.please_wait));
    }
  }
}
