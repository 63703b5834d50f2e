/*
 * Maps the server's string codes to result categories and back, and turns a category into an
 * ApiResult through toJson and ApiResult.fromJson. fromCode and getCode are near-inverses:
 * LoginTimeOut also accepts "401648", any other code starting with "401" counts as Unauthorised,
 * and Unknown and Cancelled map to the empty code.
 */
package com.fenvaza.mallcomm.result;

import org.json.JSONObject;

public enum ResultCode {
    Success,
    LoginTimeOut,
    Unauthorised,
    Unknown,
    NetworkIssue,
    Cancelled;

    /**
     * Returns Unknown for null, for a reply without "code", or for a code that cannot be read.
     */
    public static ResultCode fromJson(JSONObject json) {
        try {
            if(json != null && json.has("code")) {
                return fromCode(json.getString("code"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return Unknown;
    }

    public static ResultCode fromCode(String code) {
        if(code != null) {
            // Exact matches are checked first, so "401648" becomes LoginTimeOut even though it
            // starts with "401". "401003" becomes Unauthorised and "500" becomes Unknown.
            switch(code) {
                case "200":
                    return Success;
                case "401":
                    return Unauthorised;
                case "440":
                case "401648":
                    return LoginTimeOut;
                case "0":
                    return NetworkIssue;
                default:
                    if(code.startsWith("401")) {
                        return Unauthorised;
                    }
                    break;
            }
        }

        return Unknown;
    }

    public JSONObject toJson() {
        try {
            JSONObject resultObj = new JSONObject();
            // Unknown and Cancelled write an empty code, which fromCode reads back as Unknown.
            resultObj.put("code", getCode());
            return resultObj;
        }
        catch(Exception ex) {
            return new JSONObject();
        }
    }

    /**
     * Builds the result through the code string, then sets this type, so codeless types (Unknown,
     * Cancelled) keep their own type.
     */
    public ApiResult toResult() {
        ApiResult result = ApiResult.fromJson(toJson());
        result.setType(this);
        return result;
    }

    public String getCode() {
        switch(this) {
            case Success:
                return "200";
            case LoginTimeOut:
                return "440";
            case Unauthorised:
                return "401";
            case NetworkIssue:
                return "0";
            default:
                return "";
        }
    }
}
