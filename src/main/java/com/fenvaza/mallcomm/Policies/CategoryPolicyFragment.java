/*
 * Shows the policy of one category and records whether the user accepts it. onActivityCreated
 * reads the title, request code, accept-bar text, category id and policy id from the hosting
 * activity's intent, then loadPolicy asks PolicyService.fetchPolicy for the policy behind a
 * progress dialog. On success, showPolicy renders the note in the WebView and reveals an accept
 * bar whose button calls acceptPolicy. acceptPolicy posts the acceptance through PolicyService,
 * and on Success finishWithResult hands RESULT_OK to the listener registered by
 * CategoryPolicyActivity.launch and finishes. A failure in either step opens a retry dialog whose
 * callback repeats that step or finishes the activity.
 */
package com.fenvaza.mallcomm.Policies;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvaza.mallcomm.DataBaseWithORM.CategoryPolicy;
import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.oneview.R;

public class CategoryPolicyFragment extends Fragment {
  /**
   * Read from the intent, defaulting to 0, and passed to deliverResult so the listener stored
   * under the same code in CategoryPolicyActivity.launch is called and then removed.
   */
  int requestCode;
  String snackbarText = "";
  WebView webView;

  int categoryId;
  int policyId;
  /**
   * Set only by showPolicy, and the accept button appears only there, so acceptPolicy runs with a
   * loaded policy.
   */
  CategoryPolicy policy;

  /**
   * The static listener is notified before setResult and finish. If the fragment is detached,
   * nothing happens and the listener stays registered.
   */
  void finishWithResult(int resultCode) {
    Activity activity = getActivity();
    if (activity != null) {
      CategoryPolicyActivity.deliverResult(requestCode, resultCode);
      activity.setResult(resultCode);
      activity.finish();
    }
  }

  public void acceptPolicy() {
    // The dialog is dismissed first thing in the callback on both the success and the failure
    // path.
    final ProgressDialog dialog = ProgressDialog.show(getContext(),
            getString(R.string.please_wait),
            getString(R.string.fetching_data));

    PolicyService.acceptPolicy(policy, (acceptedPolicy, result) -> {
      dialog.dismiss();
      // Any result other than Success fails, including Unknown, which PolicyService returns when
      // the request threw.
      if (result == ResultCode.Success) {
        finishWithResult(Activity.RESULT_OK);
      } else {
        FragmentActivity activity = getActivity();
        // The callback can arrive after the fragment is detached; then no retry dialog is shown.
        if (activity != null) {
          DialogHelper.showRetryDialog(activity, new AcceptRetryCallback(this));
        }
      }
    });
  }

  public void showPolicy(CategoryPolicy policy) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    this.policy = policy;
    // A null encoding means the data is not base64, and the charset comes from the MIME type.
    webView.loadData(policy.note, "text/html; charset=UTF-8", null);
    // The accept bar is part of the activity layout, not the fragment's view, so it is looked up
    // through the activity.
    ViewGroup group = activity.findViewById(R.id.policy_accept_group);
    TextView view = group.findViewById(R.id.policy_accept_text);
    Button button = group.findViewById(R.id.policy_accept_button);

    view.setText(snackbarText);
    button.setText(R.string.action_accept);

    button.setOnClickListener(v -> acceptPolicy());
    group.setVisibility(View.VISIBLE);
  }

  final void loadPolicy() {
    final ProgressDialog dialog = ProgressDialog.show(getContext(),
            getString(R.string.please_wait),
            getString(R.string.fetching_data));

    PolicyService.fetchPolicy(categoryId, policyId, fetchedPolicy -> {
      dialog.dismiss();
      // null means the policy was found neither in the local store nor on the server.
      if (fetchedPolicy != null) {
        showPolicy(fetchedPolicy);
      } else {
        FragmentActivity activity = getActivity();
        if (activity != null) {
          DialogHelper.showRetryDialog(activity, new LoadRetryCallback(this));
        }
      }
    });
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();
    // Stays true unless intent extras exist, so an activity started without extras closes at once.
    boolean shouldFinish = true;

    if (activity != null) {
      Intent intent = activity.getIntent();
      if (intent != null) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
          String title = extras.getString("title", "");
          Toolbar toolbar = activity.findViewById(R.id.toolbar);
          toolbar.setTitle(title);
          activity.setTitle(title);
          // Missing extras default to 0. For example, a missing categoryId still reaches
          // fetchPolicy as 0.
          requestCode = extras.getInt("requestCode", 0);
          snackbarText = extras.getString("snackbarText", null);
          categoryId = extras.getInt("categoryId", 0);
          policyId = extras.getInt("policyId", 0);
          shouldFinish = false;
          // Runs only after the fields above are set, because the fetch uses the ids and
          // showPolicy uses snackbarText.
          loadPolicy();
        }
      }

      if (shouldFinish) {
        activity.finish();
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.policy_fragment, container, false);
    // onCreateView runs before onActivityCreated, so webView is set before any policy is loaded.
    webView = view.findViewById(R.id.policy_webview);
    return view;
  }
}
