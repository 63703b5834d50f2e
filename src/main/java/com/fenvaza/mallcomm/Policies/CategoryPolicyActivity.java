package com.fenvaza.mallcomm.Policies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

public class CategoryPolicyActivity extends BaseActivity {
  /**
   * Listeners are kept in a static map keyed by request code because a listener object cannot
   * travel in an Intent. An entry leaves the map only when deliverResult finds it.
   */
  private static final SparseArray<ResultListener> pendingResults = new SparseArray<>();

  /**
   * Launch a policy for a category.
   *
   * @param activity the launching activity
   * @param category the category with a policy
   * @param requestCode the request code used for the callback, and clearing pending request data
   * @param listener The listener that will receive the results.
   */
  public static void launch(
          Activity activity, Category category, int requestCode, ResultListener listener) {
    Intent intent = new Intent(activity, CategoryPolicyActivity.class);
    intent.putExtra("requestCode", requestCode);
    intent.putExtra("title", category.name);
    intent.putExtra("snackbarText", MallcommApplication.getStringResource(R.string.terms_happy_to_continue));
    intent.putExtra("categoryId", category.id);
    intent.putExtra("policyId", category.getPolicyId());
    // Reusing a request code replaces any listener still pending under it.
    synchronized (pendingResults) {
      pendingResults.put(requestCode, listener);
    }
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Does nothing for a request code with no pending listener. Exceptions are logged, not rethrown.
   */
  public static void deliverResult(int requestCode, int resultCode) {
    try {
      ResultListener listener = null;
      synchronized (pendingResults) {
        listener = pendingResults.get(requestCode);
        if (listener != null) {
          // The listener runs inside the lock and is removed afterwards, so if onResult throws,
          // its entry stays in the map.
          listener.onResult(requestCode, resultCode);
          pendingResults.remove(requestCode);
        }
      }
    } catch (Exception e) {
      MallcommApplication.reportException(e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.policy_category_activity);
  }

  public interface ResultListener {
    void onResult(int requestCode, int resultCode);
  }
}
