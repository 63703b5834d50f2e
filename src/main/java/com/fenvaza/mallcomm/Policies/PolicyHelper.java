/*
 * Keeps each policy's state in per-type preference keys named "<key>_policy_id", "_accepted",
 * "_required", "_prompt" and "_prompted". checkPolicies overwrites all but "_prompted", accept
 * sets "_accepted", and setPrompted sets "_prompted". The static queries read these keys back,
 * with needsAcceptance combining them into one answer. Instance methods make blocking network
 * calls, and load must run before accept when the instance was built without an id. pendingTexts
 * is only a hand-off map shared with the policy screens.
 */
package com.fenvaza.mallcomm.Policies;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Registration.RegistrationParams;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The account's terms and conditions and privacy policy.
 * - checkPolicies (after login, off the main thread) asks policies/check for the state of both:
 *   results {terms:{id, accepted, required, prompt}, privacy:{...}}; an id of 0 means the policy
 *   does not exist for the account. The state is kept in "UserPrefs", so a logout clears it.
 * - An instance holds one policy's id and text: load fetches it (policies/get?type → results
 *   {id, policy:"<html>"}) and accept sends policies/accept?type&policyid.
 * - A policy needs acceptance when it exists and is not accepted, unless acceptance is optional
 *   and the user was already prompted once (setPrompted, "Not now").
 */
public class PolicyHelper {
  private static final String TAG = "PolicyHelper";

  /**
   * Texts handed from PolicyActivity.launchForResult to PolicyFragment, by policy id. Callers
   * lock on the map.
   */
  public static final Map<Integer, String> pendingTexts = new HashMap<>();

  private final PolicyType type;
  /**
   * Starts as 0 and null from the one-argument constructor; load replaces both, and accept sends
   * this id as policyid.
   */
  private int id;
  private String text;

  public PolicyHelper(PolicyType type) {
    this(type, 0, null);
  }

  public PolicyHelper(PolicyType type, int id, String text) {
    this.type = type;
    this.id = id;
    this.text = text;
  }

  public PolicyType getType() {
    return type;
  }

  public int getId() {
    return id;
  }

  public String getText() {
    return text;
  }

  /**
   * Fetches the policy text, with the ids of a registration when given (ids of 0 fall back to the
   * stored ones). Blocks: call it off the main thread.
   */
  public ResultCode load(Context context, RegistrationParams ids) {
    // The URL carries the registration's ids, not only the stored login ones, so this works before
    // a login.
    ApiResult result = JsonHelper.fetchResult(new AppHelper().buildRegistrationUrl(ids, "policies/get", "type=" + type.getKey()), true);
    if (result.isSuccess()) {
      JSONObject json = result.getResultsObject();
      // A successful reply without "policy" reports Unknown and leaves id and text as they were.
      if (json == null || !json.has("policy")) {
        return ResultCode.Unknown;
      }
      // The current id is kept when the reply has no "id".
      id = JsonHelper.getIntOr(json, "id", id);
      text = JsonHelper.getString(json, "policy");
    }
    // On failure, the server's result code passes through unchanged and the fields stay as they
    // were.
    return result.getType();
  }

  /**
   * Tells the server the user accepted this policy; on success it counts as accepted here too.
   * Blocks: call it off the main thread.
   */
  public ResultCode accept(Context context) {
    // This call is built with buildApiUrl from the stored ids, unlike load. The id it sends is 0
    // if the instance was never loaded and was built without one.
    ApiResult result = JsonHelper.fetchResult(new AppHelper().buildApiUrl("policies/accept", "type=" + type.getKey(), "policyid=" + id), false);
    if (result.isSuccess()) {
      // Written locally so that needsAcceptance turns false at once, without waiting for the next
      // checkPolicies.
      getPreferences().edit().putBoolean(type.getKey() + "_policy_accepted", true).apply();
    }
    return result.getType();
  }

  /**
   * Reads which policies the logged-in account has and must accept. Blocks: call it off the main
   * thread. A failed check keeps the state known before.
   */
  public static void checkPolicies() {
    ApiResult result = JsonHelper.fetchResult(new AppHelper().buildApiUrl("policies/check"), true);
    // A success without a results object counts as a failure too.
    JSONObject results = result.isSuccess() ? result.getResultsObject() : null;
    if (results == null) {
      Logger.warning(TAG, "checkPolicies failed: " + result.getMessage());
      return;
    }
    SharedPreferences.Editor editor = getPreferences().edit();
    for (PolicyType type : PolicyType.values()) {
      JSONObject policy = JsonHelper.getJsonObjectOrNull(results, type.getKey());
      // A type missing from the reply is stored as an empty object, so its id becomes 0 and old
      // flags reset, marking it unavailable.
      if (policy == null) {
        policy = new JSONObject();
      }
      String key = type.getKey();
      editor.putInt(key + "_policy_id", JsonHelper.getIntOr(policy, "id", 0));
      editor.putBoolean(key + "_policy_accepted", JsonHelper.getBoolean(policy, "accepted"));
      editor.putBoolean(key + "_policy_required", JsonHelper.getBoolean(policy, "required"));
      // "_policy_prompted" is not written here, so a "Not now" answer survives later checks.
      editor.putString(key + "_policy_prompt", JsonHelper.getStringOr(policy, "prompt", ""));
    }
    // One apply for both types; the in-memory preferences change at once, so reads straight after
    // see the new values.
    editor.apply();
  }

  public static boolean isPolicyAvailable(PolicyType type) {
    // The server marks a missing policy with id 0, so only a positive id counts as available.
    return getPreferences().getInt(type.getKey() + "_policy_id", 0) > 0;
  }

  /**
   * True when the user must accept the policy before going on.
   */
  public static boolean isAcceptRequired(PolicyType type) {
    return getPreferences().getBoolean(type.getKey() + "_policy_required", false);
  }

  public static boolean needsAcceptance(PolicyType type) {
    SharedPreferences prefs = getPreferences();
    String key = type.getKey();
    if (!isPolicyAvailable(type) || prefs.getBoolean(key + "_policy_accepted", false)) {
      return false;
    }
    // For example, with id 5 and not accepted, required gives true whether or not the user was
    // prompted; not required gives true only until setPrompted has run.
    return isAcceptRequired(type) || !prefs.getBoolean(key + "_policy_prompted", false);
  }

  /**
   * The text of the prompt shown before the policy, or "" for none.
   */
  public static String getPromptMessage(PolicyType type) {
    return getPreferences().getString(type.getKey() + "_policy_prompt", "");
  }

  public static void setPrompted(PolicyType type) {
    getPreferences().edit().putBoolean(type.getKey() + "_policy_prompted", true).apply();
  }

  private static SharedPreferences getPreferences() {
    // Same "UserPrefs" file the rest of the app keeps per-user data in.
    return MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
  }

  public enum PolicyType implements Serializable {
    TermsAndConditions("terms", R.string.title_terms_and_conditions),
    PrivacyPolicy("privacy", R.string.title_privacy_policy);

    private final String key;
    private final int titleId;

    PolicyType(String key, int titleId) {
      this.key = key;
      this.titleId = titleId;
    }

    /**
     * The name the server knows the policy by.
     */
    public String getKey() {
      return key;
    }

    public String getTitle() {
      // Read from resources on each call, so the title follows the current locale.
      return MallcommApplication.getStringResource(titleId);
    }
  }
}
