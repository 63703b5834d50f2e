/*
 * Wraps JSON handling in two ways: static getters that read fields from org.json objects with
 * fallbacks instead of exceptions, and a network path that fetches a JSON object over HTTP and
 * turns it into an ApiResult. The network path goes from fetchResult to requestJson, which picks
 * one of two OkHttp clients held by a lazily created singleton. The getters build on one another.
 * getInt, getFlag and getBoolean all end in getIntOrNull, and getColor can too, so a missing or
 * non-numeric field falls back to the caller's default.
 */
package com.fenvaza.mallcomm.Helpers;

import android.graphics.Color;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvaza.mallcomm.Helpers.n1.ConnectionFactory;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.text.StringUtils;
import com.fenvaza.mallcomm.time.Timestamp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * Both clients are built once in the constructor and are reached only through getInstance.
     */
    private final OkHttpClient noRedirectClient;
    private final OkHttpClient redirectClient;

    /**
     * Runs the request synchronously on the calling thread, so on Android it must not run on the
     * main thread. The HTTP status code is not checked: a body that is valid JSON is parsed
     * whatever the status, and one that is not valid JSON throws JSONException.
     */
    private static JSONObject requestJson(
            String url
            , boolean followRedirects
    ) throws IOException, JSONException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Accept", "application/json");
        // Asks the server to close the connection after this response instead of keeping it open
        // for reuse.
        requestBuilder.addHeader("Connection", "close");
        Request request = requestBuilder.build();
        OkHttpClient client;
        if (followRedirects) {
            client = getInstance().redirectClient;
        } else {
            client = getInstance().noRedirectClient;
        }
        Call realCall = client.newCall(request);
        try {
            ResponseBody responseBody = realCall.execute().body();
            if (responseBody != null) {
                try {
                    // string() reads the whole body into memory, and the finally closes the body
                    // even when parsing throws.
                    return new JSONObject(responseBody.string());
                } finally {
                    responseBody.close();
                }
            }
            // A response with no body yields an empty object rather than null.
            return new JSONObject();

        } catch (IOException ioEx) {
            // a cancelled call surfaces as an IOException; report it as a cancellation instead
            if (realCall.isCanceled()) {
                throw new CancellationException(ioEx.getMessage());
            }
            throw ioEx;
        }
    }

    /**
     * org.json accepts real booleans and the strings "true" and "false". Any other value falls
     * back to a numeric flag, where only 1 means true. Example: "yes" makes getInt throw,
     * getIntOrNull returns null, the default 0 is used, and the result is false.
     */
    public static boolean getBoolean(JSONObject o, String name) {
        try {
            return o.getBoolean(name);
        } catch (Exception e) {
            return getFlag(o, name);
        }
    }

    /**
     * The boolean default is passed on as 1 or 0. A missing field therefore returns defaultValue,
     * while a numeric field such as 2 returns false.
     */
    public static boolean getBooleanOr(JSONObject o, String name, boolean defaultValue) {
        try {
            return o.getBoolean(name);
        } catch (Exception e) {
            return getFlagOr(o, name, defaultValue ? 1 : 0);
        }
    }

    public static int getColorOr(JSONObject o, String name, int defaultValue) {
        Integer result = getColor(o, name);
        return result == null ? defaultValue : result;
    }

    /**
     * Accepts "#RRGGBB" or "#AARRGGBB" hex, the shorthand "#RGB" or "#ARGB", "rgb(r,g,b)" or
     * "argb(a,r,g,b)" text, a bare "r,g,b" list, a JSON array of 3 or 4 numbers, or a plain
     * integer. Spaces are stripped first. Returns null when o is null or the field is missing, and
     * any parse failure is reported and also gives null.
     */
    public static Integer getColor(JSONObject o, String name) {
        try {
            if (o != null && o.has(name)) {
                Object value = o.get(name);
                if (value instanceof String) {
                    String hexColor = ((String) value).replace(" ", "");
                    if (hexColor.length() > 0) {
                        if (hexColor.charAt(0) == '#') {
                            // expand shorthand #RGB / #ARGB to the full form
                            if (hexColor.length() == 4) {
                                char a = hexColor.charAt(1);
                                char b = hexColor.charAt(2);
                                char c = hexColor.charAt(3);
                                // Example: "#F0A" becomes "#FF00AA".
                                hexColor = "#" + a + a + b + b + c + c;

                            } else if (hexColor.length() == 5) {
                                char a = hexColor.charAt(1);
                                char b = hexColor.charAt(2);
                                char c = hexColor.charAt(3);
                                char d = hexColor.charAt(4);
                                hexColor = "#" + a + a + b + b + c + c + d + d;
                            }
                        } else {
                            // Strips the prefix and then the parentheses, so "rgb(255,0,0)"
                            // becomes "255,0,0" and "argb(128,255,0,0)" becomes "128,255,0,0".
                            if (hexColor.startsWith("rgb"))
                                hexColor = hexColor.replace("rgb", "");
                            else if (hexColor.startsWith("argb"))
                                hexColor = hexColor.replace("argb", "");

                            if (hexColor.startsWith("("))
                                hexColor = hexColor.replace("(", "").replace(")", "");

                            if (hexColor.contains(",")) {
                                String[] parts = hexColor.split(",");

                                // Three parts are read as red, green and blue with full alpha.
                                // Four parts are read alpha first, matching the argument order of
                                // Color.argb. Each number is expected to be in the range 0 to 255.
                                if (parts.length == 3) {
                                    return Color.argb(
                                            255
                                            , Integer.parseInt(parts[0])
                                            , Integer.parseInt(parts[1])
                                            , Integer.parseInt(parts[2])
                                    );
                                } else if (parts.length == 4) {
                                    return Color.argb(
                                            Integer.parseInt(parts[0])
                                            , Integer.parseInt(parts[1])
                                            , Integer.parseInt(parts[2])
                                            , Integer.parseInt(parts[3])
                                    );
                                }
                            }
                        }

                        // Reached for hex strings, for other text such as colour names, and for
                        // comma lists with a part count other than three or four. Color.parseColor
                        // throws IllegalArgumentException on anything it cannot read, and the
                        // outer catch turns that into null.
                        if (hexColor.length() > 0)
                            return Color.parseColor(hexColor);
                    }
                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    if (array.length() == 3)
                        return Color.argb(255, array.getInt(0), array.getInt(1), array.getInt(2));

                    else if (array.length() == 4)
                        return Color.argb(
                                array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3)
                        );
                }

                // Reached when the value is neither a string nor an array, for example a number
                // already packed as an ARGB int, and also for an array of another length or a
                // string that is empty once spaces are stripped. getIntOrNull returns the number,
                // or null when the value is not numeric.
                return getIntOrNull(o, name);
            }
        } catch (Exception e) {
            // A failed parse is reported instead of thrown, so a bad colour value does not abort
            // the caller.
            MallcommApplication.reportException(e);
        }

        return null;
    }

    /**
     * Tries the names in order and returns the first one present. A present but non-numeric value
     * leaves the loop through the catch, so the result is 0 and later names are not tried.
     */
    public static int getIntFirst(JSONObject o, String... names) {
        try {
            for (String name : names) {
                if (o.has(name)) {
                    return o.getInt(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Tries the names in order, and "" is returned when none is present or the first one present
     * cannot be read.
     */
    public static String getStringFirst(JSONObject o, String... names) {
        try {
            for (String name : names) {
                if (o.has(name)) {
                    return o.getString(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Holder idiom: the JVM creates the instance, and with it both HTTP clients, only on the first
     * call, and class initialisation makes that thread-safe.
     */
    public static JsonHelper getInstance() {
        return InstanceHolder.instance;
    }

    public static int getInt(JSONObject o, String name) {
        return getIntOr(o, name, 0);
    }

    public static int getIntOr(JSONObject o, String name, int defaultValue) {
        Integer result = getIntOrNull(o, name);
        return result == null ? defaultValue : result;
    }

    public static boolean getFlag(JSONObject o, String name) {
        return getFlagOr(o, name, 0);
    }

    /**
     * Only the integer 1 counts as true, and 0, 2 and -1 are all false. Example: getFlagOr(o, "x",
     * 1) returns true when "x" is absent.
     */
    public static boolean getFlagOr(JSONObject o, String name, int defaultValue) {
        return getIntOr(o, name, defaultValue) == 1;
    }

    /**
     * org.json getInt also converts numeric strings and truncates doubles, so "7" and 7.9 both
     * give 7. Other values throw, and the method then gives null.
     */
    public static Integer getIntOrNull(JSONObject o, String name) {
        try {
            if (o.has(name)) {
                return o.getInt(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONArray getJsonArray(JSONObject o, String name) {
        try {
            if (o.has(name)) {
                return o.getJSONArray(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject getJsonObjectAt(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * optJSONObject returns null when the value is present but is not an object, so missing and
     * wrongly typed fields both give null.
     */
    public static JSONObject getJsonObjectOrNull(JSONObject o, String name) {
        try {
            if (o.has(name)) {
                return o.optJSONObject(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getString(JSONObject o, String name) {
        return getStringOr(o, name, "");
    }

    /**
     * An explicit JSON null and a boolean value both give defaultValue rather than the text "null"
     * or "true". Numbers come back as text, and every string is trimmed.
     */
    public static String getStringOr(JSONObject o, String name, String defaultValue) {
        try {
            if (o.has(name)) {
                if (o.isNull(name))
                    return defaultValue;

                if (o.get(name) instanceof Boolean)
                    return defaultValue;

                return o.optString(name, defaultValue).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * An array gives its elements as strings and skips any that fail to convert; an empty array
     * gives an empty list, not defaultValue. Otherwise a non-empty string value is split by
     * StringUtils.splitToList.
     */
    public static List<String> getStringList(JSONObject o, String name, List<String> defaultValue) {
        JSONArray array = getJsonArray(o, name);
        if (array != null) {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(array.getString(i));
                } catch (Exception ignored) {
                }
            }
            return result;
        } else {
            String list = getStringOr(o, name, "");
            if (list.length() > 0) {
                return StringUtils.splitToList(list);
            }
        }
        return defaultValue;
    }

    /**
     * Any failure, including a missing field, gives a timestamp of 0 ms rather than null.
     */
    public static Timestamp getDate(JSONObject o, String name) {
        long millis;
        try {
            millis = AppHelper.toMillis(AppHelper.parseDate(o.getString(name)));
        } catch (Exception e) {
            return Timestamp.ofMillis(0L);
        }
        return Timestamp.ofMillis(millis);
    }

    /**
     * A numeric field is returned as it is, with no unit conversion. A date string is parsed and
     * converted to seconds, and anything else gives 0.
     */
    public static long getLongValue(JSONObject o, String name) {
        try {
            return o.getLong(name);
        } catch (Exception e) {
            try {
                return AppHelper.toSeconds(AppHelper.parseDate(o.getString(name)));
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    /**
     * Reads one char at a time until read() returns -1. The reader is not closed here; the caller
     * owns it.
     */
    public static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Never throws. Network errors become NetworkIssue and cancelled or interrupted calls become
     * Cancelled. Every other failure is reported and returned as Unknown, carrying the exception.
     */
    public static ApiResult fetchResult(String url, boolean followRedirects) {
        try {
            JSONObject root = requestJson(url, followRedirects);
            ApiResult apiResult = ApiResult.fromJson(root);
            try {
                // The speed check does not block the result. A missing or non-numeric "speed"
                // makes parseFloat throw, which is only printed, and apiResult is still returned.
                String speedSecondsStr = getString(apiResult.getJson(), "speed");
                float speedSeconds = Float.parseFloat(speedSecondsStr);
                Logger.debug("Speed", speedSecondsStr + " s");
                // A reported time over 10 seconds is recorded to Crashlytics as a non-fatal
                // exception.
                if (speedSeconds > 10) {
                    // The reported name is the URL without its query. Example: "path/news?id=3"
                    // gives "path/news"; a URL without a query is reported whole.
                    String apiName = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
                    FirebaseCrashlytics.getInstance().recordException(
                            new Exception("API " + apiName + " took too long to respond")
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return apiResult;
        } catch (UnknownHostException | ConnectException | SocketTimeoutException ex) {
            return ResultCode.NetworkIssue.toResult();
        } catch (CancellationException | InterruptedIOException ioEx) {
            return ResultCode.Cancelled.toResult();
        } catch (JSONException e) {
            MallcommApplication.reportException(e);
            ApiResult result = ResultCode.Unknown.toResult();
            result.withData(e);
            return result;
        } catch (IOException e) {
            MallcommApplication.reportException(e);
            ApiResult result = ResultCode.Unknown.toResult();
            result.withData(e);
            return result;
        } catch (Exception e) {
            MallcommApplication.reportException(e);
            ApiResult result = ResultCode.Unknown.toResult();
            result.withData(e);
            return result;
        }
    }

    @Deprecated
    public static JSONObject fetchJsonNoRedirect(String requestUrl) throws IOException, JSONException {
        return JsonHelper.requestJson(requestUrl, false);
    }

    private JsonHelper() {
        // Each client starts from its own ConnectionFactory builder and then gets 10-second
        // timeouts. callTimeout caps the whole call, including any redirects the second client
        // follows.
        OkHttpClient.Builder noRedirectBuilder = ConnectionFactory.getInstance().buildClientBuilder();
        noRedirectBuilder.readTimeout(10, TimeUnit.SECONDS);
        noRedirectBuilder.connectTimeout(10, TimeUnit.SECONDS);
        noRedirectBuilder.callTimeout(10, TimeUnit.SECONDS);
        noRedirectBuilder.followRedirects(false);

        this.noRedirectClient = noRedirectBuilder.build();

        OkHttpClient.Builder redirectBuilder = ConnectionFactory.getInstance().buildClientBuilder();
        redirectBuilder.readTimeout(10, TimeUnit.SECONDS);
        redirectBuilder.connectTimeout(10, TimeUnit.SECONDS);
        redirectBuilder.callTimeout(10, TimeUnit.SECONDS);
        redirectBuilder.followRedirects(true);

        this.redirectClient = redirectBuilder.build();
    }

    private static class InstanceHolder {
        private static final JsonHelper instance = new JsonHelper();
    }
}
