/*
 * Tracks one upload of plugin data: the constructor builds the submission URL and expiry from a
 * plugin config, and toString and fromJson turn an instance into a JSON string and back.
 * resolveStatus performs the upload as a blocking POST and moves status from Retry to Success or
 * Failure according to the server's ResultCode. canRetry and isFailedOrExpired combine that status
 * with the send_until deadline. showAlert and showBestAlert pick dialog text from the config's
 * alert_success, alert_retry or alert_failure object. Two instances are equal and hash alike when
 * their category id and post id match.
 */
package com.fenvaza.mallcomm.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.RequestManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginSubmission {
    private JSONObject config;
    /**
     * Deadline in epoch milliseconds taken from send_until; while it stays 0 the submission counts
     * as expired.
     */
    private long expiryTime = 0;
    private int categoryId = 0;
    private String id = "";
    private String submissionUrl = "";
    /**
     * New submissions start as Retry, so canRetry is true until the first upload resolves or the
     * deadline passes.
     */
    private SubmitStatus status = SubmitStatus.Retry;

    /**
     * Used by fromJson, which fills every field from the stored JSON.
     */
    private PluginSubmission() { }

    /**
     * Throws if configString is not JSON, lacks end_point or send_until, send_until does not
     * parse, or plugin_url is malformed. Only the protocol, host and port of plugin_url are passed
     * on as baseURL; path and query are dropped.
     */
    public PluginSubmission(int categoryId, String plugin_url, String postId, String pluginData, String configString) throws MalformedURLException, ParseException, JSONException {
        this.categoryId = categoryId;
        config = new JSONObject(configString);
        id = postId;

        Logger.debug("SubmitPluginData", "plugin_url: " + plugin_url);

        JSONObject jsonConfig = config;

        String endPoint = jsonConfig.getString("end_point");

        DateFormat formatter = AppHelper.getUtcDateFormat();
        // send_until is read in AppHelper's UTC format, so the deadline does not depend on the
        // device time zone.
        Date sendUntil = formatter.parse(jsonConfig.getString("send_until"));
        expiryTime = sendUntil.getTime();

        URL url = new URL(plugin_url);
        String submitBaseUrl = url.getProtocol() + "://" + url.getAuthority();


        Logger.debug("SubmitPluginData", "submit_base_url: " + submitBaseUrl);

        AppHelper helper = new AppHelper(MallcommApplication.getAppContext());

        // resolveStatus later posts to the part of this URL before the first question mark and
        // sends as its payload everything after the first occurrence of data= in it.
        submissionUrl = helper.buildApiUrl(endPoint,
                "baseURL=" + submitBaseUrl,
                "plugin_data=" + pluginData,
                "categoryid=" + categoryId,
                "webview_version=9");


        Logger.debug("SubmitPluginData", "submission_url: " + submissionUrl);
    }

    public boolean canRetry() {
        return this.status == SubmitStatus.Retry && !isExpired();
    }

    /**
     * exit_on_submitted must be the integer 1; a missing key or a value getInt cannot read gives
     * false.
     */
    public boolean shouldExitOnSubmit() {
        boolean shouldExit = false;
        try {
            if (this.config.has("exit_on_submitted")) {
                shouldExit = this.config.getInt("exit_on_submitted") == 1;
            }
        } catch (Exception e) { }
        return shouldExit;
    }

    /**
     * Strictly greater, so at exactly expiryTime the submission is not yet expired.
     */
    protected boolean isExpired() {
        return System.currentTimeMillis() > expiryTime;
    }

    /**
     * Failure always counts; Retry counts once the deadline has passed; Success never counts,
     * whatever the time.
     */
    public boolean isFailedOrExpired() {
        return this.status == SubmitStatus.Failure || (this.status != SubmitStatus.Success && isExpired());
    }

    public interface AlertCallback {
        void onDismissed();
    }

    /**
     * With one submission its alert is shown directly. With several, the first failed or expired
     * one whose alert can be built wins, then the first one not yet successful, then the first in
     * the list; showAlert returning false lets the search move on. A null or empty list shows
     * nothing and returns false.
     */
    public static boolean showBestAlert(Context context, List<PluginSubmission> submissions, AlertCallback callback) {
        if (submissions != null) {
            if (submissions.size() == 1) {
                return submissions.get(0).showAlert(context, callback);
            } else if (submissions.size() > 1) {
                for (PluginSubmission s : submissions) {
                    if (s.isFailedOrExpired()) {
                        if (s.showAlert(context, callback)) return true; // Shown
                    }
                }
                for (PluginSubmission s : submissions) {
                    if (!s.isSuccess()) {
                        if (s.showAlert(context, callback)) return true; // Shown
                    }
                }
                return submissions.get(0).showAlert(context, callback);
            }
        }
        return false;
    }

    /**
     * Reads the form written by toString. Returns null on any JSONException or when no non-zero
     * category id is found; an unknown status name makes valueOf throw IllegalArgumentException,
     * which is not caught here.
     */
    public static PluginSubmission fromJson(String jsonStringEncoded) {
        try {
            JSONObject json = new JSONObject(jsonStringEncoded);
            PluginSubmission self = new PluginSubmission();
            self.id = json.getString("id");
            self.config = new JSONObject(json.getString("json_config"));
            self.expiryTime = json.getLong("expiry_time");
            // toString writes categoryid, so that key is the fallback when category_id is absent;
            // with neither present the result is 0 and the method returns null.
            self.categoryId = JsonHelper.getIntOr(json, "category_id", JsonHelper.getIntOr(json, "categoryid", 0));
            self.submissionUrl = json.getString("submission_url");
            self.status = SubmitStatus.valueOf(json.getString("status"));
            return self.categoryId != 0 ? self : null;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only categoryId and id take part, matching hashCode, so status, expiry and URL do not affect
     * equality.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PluginSubmission)) {
            return false;
        }
        if (other == this) {
            return true;
        }

        PluginSubmission rhs = (PluginSubmission)other;
        org.apache.commons.lang3.builder.EqualsBuilder equal = new org.apache.commons.lang3.builder.EqualsBuilder();
        equal.append(this.categoryId, rhs.categoryId);
        equal.append(this.id, rhs.id);

        return equal.isEquals();
    }

    public int getCategoryId() { return categoryId; }

    public String getId() { return id; }
    /**
     * For example, category 12 and id abc give the key 12.abc.
     */
    public String getKey() { return categoryId + "." + id; }

    @Override
    public int hashCode() {
        org.apache.commons.lang3.builder.HashCodeBuilder hashCode = new org.apache.commons.lang3.builder.HashCodeBuilder(17, 31);
        hashCode.append(this.categoryId);
        hashCode.append(this.id);
        return hashCode.toHashCode();
    }

    /**
     * Past the deadline the failure alert is chosen even when status is Success. If the chosen
     * alert object or its title or message is missing, nothing is shown and false is returned,
     * which showBestAlert relies on.
     */
    public boolean showAlert(Context context, AlertCallback callback) {
        String title = "";
        String message = "";
        try {
            JSONObject alert = null;
            if (isExpired()) {
                alert = config.getJSONObject("alert_failure");
            }
            else {
                switch (status) {
                    case Success:
                        alert = config.getJSONObject("alert_success");
                        break;
                    case Retry:
                        alert = config.getJSONObject("alert_retry");
                        break;
                    case Failure:
                        alert = config.getJSONObject("alert_failure");
                        break;
                }
            }

            title = alert.getString("title");
            message = alert.getString("message");
        }
        catch(Exception e) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(MallcommApplication.getStringResource(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onDismissed();
                }
            }
        });
        // Not cancelable, so the dialog closes only through the OK button, and the callback, if
        // given, runs on each dismissal.
        builder.setCancelable(false);
        builder.create().show();
        return true; // Shown
    }

    /**
     * Only a Retry submission makes a request; Success and Failure are returned unchanged. The
     * calling thread waits up to 10 seconds for the response.
     */
    protected SubmitStatus resolveStatus() {
        if (status == SubmitStatus.Retry) {
            try {
                // The stored URL must contain a question mark; everything before it is the POST
                // target.
                final String url = submissionUrl.substring(0, submissionUrl.indexOf('?'));
                // For example, "...?x=1&data=a%3D" gives "a=". The 5 is the length of "data=".
                final String data = AppHelper.urlDecode(submissionUrl.substring(submissionUrl.indexOf("data=") + 5));

                RequestFuture<String> future = RequestFuture.newFuture();
                StringRequest request = new StringRequest(Request.Method.POST, url, future, future) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("data", data);
                        return params;
                    }
                };
                // Enqueue request
                RequestManager.getInstance(MallcommApplication.getAppContext()).addToRequestQueue(request);
                // Make future cancelable aware of request
                future.setRequest(request);
                // Interrupted, failed or timed-out requests leave Unknown, which fromResult maps
                // back to Retry.
                ResultCode result = ResultCode.Unknown;
                try {
                    String response = future.get(10, TimeUnit.SECONDS);
                    // A response that is not JSON throws JSONException to the outer catch,
                    // skipping the status update, so the submission stays Retry.
                    result = ResultCode.fromJson(new JSONObject(response));
                }
                catch (InterruptedException | ExecutionException | TimeoutException e) { }
                status = SubmitStatus.fromResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    public boolean isSuccess() {
        return status == SubmitStatus.Success;
    }

    /**
     * Output is the input format of fromJson; an empty string comes back if a put fails.
     */
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("json_config", config.toString());
            json.put("expiry_time", expiryTime);
            json.put("categoryid", categoryId);
            json.put("submission_url", submissionUrl);
            json.put("status", status.toString());
            return json.toString();
        }
        catch (JSONException ex) { ex.printStackTrace(); }
        return "";
    }

    protected enum SubmitStatus {
        Success,
        Retry,
        Failure;

        /**
         * Success maps to Success and Unauthorised to the permanent Failure; every other code,
         * including Unknown, maps to Retry.
         */
        public static SubmitStatus fromResult(ResultCode result) {
            switch (result) {
                case Success:
                    Logger.debug("SubmitPluginData", "Success");
                    return Success;
                case Unauthorised:
                    Logger.debug("SubmitPluginData", "Unauthorised - can't submit PluginData");
                    return Failure;
                default:
                    Logger.debug("SubmitPluginData", "Unknown - do we have internet?");
                    return Retry;
            }
        }
    }
}
