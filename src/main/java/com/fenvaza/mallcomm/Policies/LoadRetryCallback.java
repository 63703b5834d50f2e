/*
 * Connects the retry dialog to a CategoryPolicyFragment's loading step: retry calls loadPolicy
 * again, and cancel finishes the hosting activity, if present.
 */
package com.fenvaza.mallcomm.Policies;

import android.app.Activity;

import com.fenvaza.mallcomm.Helpers.DialogHelper;

class LoadRetryCallback implements DialogHelper.RetryListener {
  final CategoryPolicyFragment fragment;

  LoadRetryCallback(CategoryPolicyFragment fragment) {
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
    fragment.loadPolicy();
  }
}
