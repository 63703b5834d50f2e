/*
 * Runs category-policy work on AsyncTask worker threads and returns the outcome through a callback
 * on the UI thread. acceptPolicy posts an acceptance for the policy's category and policy ids and
 * reports the API result type. fetchPolicy first looks in the local CategoryPolicy store and
 * otherwise asks the server, saving what it gets. It hands back null when neither source gives a
 * policy. Both start their task with execute(), so they run on AsyncTask's default executor.
 */
package com.fenvaza.mallcomm.Policies;

import android.os.AsyncTask;

import com.fenvaza.mallcomm.DataBaseWithORM.CategoryPolicy;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls.PolicyApi;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;

import org.json.JSONObject;

public class PolicyService {
  public interface AcceptCallback {
    void onAcceptResult(CategoryPolicy policy, ResultCode result);
  }

  public interface LoadCallback {
    void onPolicyLoaded(CategoryPolicy policy);
  }

  public static void acceptPolicy(CategoryPolicy policy, AcceptCallback callback) {
    new AsyncTask<Void, Void, ResultCode>() {
      @Override
      protected ResultCode doInBackground(Void... voids) {
        // Stays Unknown if the call throws, and callers treat that as a failure.
        ResultCode result = ResultCode.Unknown;
        try {
          ApiResult apiResult = PolicyApi.acceptCategoryPolicy(policy.categoryId, policy.policyId).await();
          result = apiResult.getType();
        } catch (Exception e) {
          MallcommApplication.reportException(e);
        }
        return result;
      }

      @Override
      protected void onPostExecute(ResultCode result) {
        callback.onAcceptResult(policy, result);
      }
    }.execute();
  }

  public static void fetchPolicy(int categoryId, int policyId, LoadCallback callback) {
    new AsyncTask<Void, Void, CategoryPolicy>() {
      @Override
      protected CategoryPolicy doInBackground(Void... voids) {
        CategoryPolicy policy = null;

        try {
          policy = CategoryPolicy.find(categoryId, policyId);
        } catch (Exception ex) {
          MallcommApplication.reportException(ex);
        }

        // Not cached locally, fetch from the server and store it
        if (policy == null) {
          try {
            ApiResult result = PolicyApi.getCategoryPolicy(categoryId, policyId).await();

            // The response must contain both "id" and "policy"; the ids stored are always the
            // arguments, not values from the JSON.
            if (result.isSuccess()) {
              JSONObject json = result.getResultsObject();
              if (json != null && json.has("id") && json.has("policy")) {
                policy = new CategoryPolicy();
                policy.categoryId = categoryId;
                policy.policyId = policyId;
                policy.note = json.getString("policy");
                // Saved so that the next fetch for the same ids finds it through
                // CategoryPolicy.find.
                CategoryPolicy.save(policy);
              }
            }
          } catch (Exception e) {
            // If save throws after the object is built, the built policy is still returned.
            e.printStackTrace();
          }
        }

        return policy;
      }

      @Override
      protected void onPostExecute(CategoryPolicy policy) {
        // Runs on the UI thread, so the callback may touch views directly.
        callback.onPolicyLoaded(policy);
      }
    }.execute();
  }

}
