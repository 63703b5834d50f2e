/*
 * Wraps a server JSON reply, or a failed request, into one result whose ResultCode drives user
 * feedback. fromJson reads the "code" and "message" fields. withData can attach an extra object,
 * such as an exception, which changes the suffix added to messages. getMessage,
 * showDialogWithListener and showToast all build their text from the server message, or a
 * type-based default, plus getErrorSuffix, and show nothing for Success. The "results" field is
 * not stored separately; the getters read it from the reply each time.
 */
package com.fenvaza.mallcomm.result;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResult {
    /**
     * The raw reply. Null means no response arrived; getResultsArray then returns null, and
     * getResultsObject and getJson return null too.
     */
    private JSONObject json;
    private Object data;

    private String message;
    /**
     * Stays empty until the reply carries a "code" field; getErrorSuffix shows it only when it is
     * non-empty.
     */
    private String code = "";
    private ResultCode type = ResultCode.Unknown;

    // factory
    public static ApiResult fromJson(JSONObject json) {
        ApiResult r = new ApiResult();
        r.json = json;
        // Unknown when json is null or has no "code"; the branches below may replace it.
        r.type = ResultCode.fromJson(json);

        try {
            if(json == null) {
                // A null reply counts as a network failure, not as Unknown.
                r.type = ResultCode.NetworkIssue;
            }
            else if(json.has("code")) {
                r.code = json.getString("code");
                r.type = ResultCode.fromCode(r.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // If "code" cannot be read as a string, the type ends up Unknown whatever was set
            // above.
            r.type = ResultCode.Unknown;
        }

        try {
            if(json != null && json.has("message")) {
                r.message = json.getString("message");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            r.message = "";
        }

        return r;
    }

    /**
     * SSLException is a subclass of IOException, so it must be tested first. An SSL failure gives
     * "2", any other IO failure "1", and anything else "0".
     */
    private static String errorCodeOf(Exception ex) {
        if(ex instanceof SSLException) {
            return "2";
        } else if(ex instanceof IOException) {
            return "1";
        } else {
            return "0";
        }
    }

    // getters
    public boolean isNetworkIssue() {
        return type == ResultCode.NetworkIssue;
    }

    public boolean isUnauthorised() {
        return type == ResultCode.Unauthorised;
    }

    public boolean isUnknown() {
        return type == ResultCode.Unknown;
    }

    public ResultCode getType() {
        return type;
    }

    public String getErrorSuffix() {
        // An attached exception wins over the server code. With an IOException as data the suffix
        // is " (error: 1)" even when code is "500"; without one, code "500" gives " (code: 500)".
        if(data instanceof Exception) {
            return " (error: " + errorCodeOf((Exception)data) + ")";
        }
        else if(code.length() > 0) {
            return " (code: " + code + ")";
        }

        return "";
    }

    public String getDefaultMessage() {
        // Only Success gives an empty default. Every other type, Cancelled and Unauthorised
        // included, gets the generic error string.
        switch(type) {
            case Success:
                return "";
            case NetworkIssue:
                return MallcommApplication.getAppContext().getString(R.string.no_internet_connection_msg);
            default:
                return MallcommApplication.getAppContext().getString(R.string.error_occoured);
        }
    }

    public String getMessage() {
        // Example: message "Bad PIN" with code "403" returns "Bad PIN (code: 403)". A null or
        // empty message falls back to the default text with the same suffix.
        if(message != null && message.length() > 0) {
            return message + getErrorSuffix();
        }
        else {
            return getDefaultMessage() + getErrorSuffix();
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONArray getResultsArray() {
        try {
            if (json != null && json.has("results")) {
                // optJSONArray returns null when "results" is not an array, so callers get null
                // both for a missing field and for a wrong type.
                return json.optJSONArray("results");
            }
        }
        catch(Exception ex) {
            MallcommApplication.reportException(ex);
        }

        return null;
    }

    public JSONObject getResultsObject() {
        try {
            if (json != null && json.has("results")) {
                return json.optJSONObject("results");
            }
        }
        catch(Exception ex) {
            MallcommApplication.reportException(ex);
        }

        // Unlike getResultsArray, a reply without "results" returns the whole reply, which is null
        // when there was none.
        return json;
    }

    public Object getData() {
        return data;
    }

    public boolean hasJson() {
        return json != null;
    }

    public boolean hasResults() {
        return json != null && json.has("results");
    }

    public boolean isCancelled() {
        return type == ResultCode.Cancelled;
    }

    public boolean isSuccess() {
        return type == ResultCode.Success;
    }

    // setters
    public void setType(ResultCode resultType) {
        // Lets the type be overridden after construction, as ResultCode.toResult and ResultTask's
        // cancellation handling do.
        this.type = resultType;
    }

    /**
     * Returns this so the call can be chained after fromJson or toResult.
     */
    public ApiResult withData(Object data) {
        this.data = data;

        return this;
    }

    // methods
    public void showDialog(Context context) {
        showDialogWithListener(context, null);
    }

    public void showDialogWithListener(Context context, DialogInterface.OnClickListener listener) {
        // Success shows nothing; every other type shows getMessage in an alert.
        switch(type) {
            case Success:
                break;
            default:
                showAlertDialog(context, getMessage(), listener);
                break;
        }
    }

    public void showMessageDialog(Context context, String fallbackMessage) {
        // Unlike showDialog, this ignores the type, so a dialog appears even for Success. The
        // fallback is used only when the server message is empty.
        showAlertDialog(context, fallbackMessage, null);
    }

    /**
     * Here fallbackMessage takes the place of getDefaultMessage, but the error suffix is still
     * appended.
     */
    public void showAlertDialog(Context context, String fallbackMessage, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            if (message != null && message.length() > 0) {
                builder.setMessage(message + getErrorSuffix());
            } else {
                builder.setMessage(fallbackMessage + getErrorSuffix());
            }

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The caller's listener runs before the dialog is closed.
                    if (listener != null) {
                        listener.onClick(dialog, id);
                    }

                    dialog.cancel();
                    dialog.dismiss();
                }
            });

            // show throws BadTokenException when the context's window is no longer valid, for
            // example a finished activity. That case is dropped silently; other failures are
            // reported.
            builder.create().show();
        }
        catch(WindowManager.BadTokenException bte) {
            // suppress
        } catch(Exception ex) {
            MallcommApplication.reportException(ex);
        }
    }

    public void showToast(Context context) {
        try {
            // Success is silent, so only failures are toasted.
            switch (type) {
                case Success:
                    break;
                default:
                    Toast.makeText(context, getMessage(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        catch(Exception ex) {
            MallcommApplication.reportException(ex);
        }
    }
}
