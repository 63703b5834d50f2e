/*
 * Connects the retry dialog to a CategoryPolicyFragment's acceptance step: retry sends the
 * acceptance again, and cancel finishes the hosting activity, if there still is one.
 */
package com.fenvaza.mallcomm.Policies;

import android.app.Activity;

import com.fenvaza.mallcomm.Helpers.DialogHelper;

class AcceptRetryCallback implements DialogHelper.RetryListener {
  final CategoryPolicyFragment fragment;

  AcceptRetryCallback(CategoryPolicyFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCancel() {
    Activity activity = fragment.getActivity();
    if (activity != null) {
      activity.finish();
    }
  }

  @Override
  public void onRetry() {
    fragment.acceptPolicy();
  }
}
