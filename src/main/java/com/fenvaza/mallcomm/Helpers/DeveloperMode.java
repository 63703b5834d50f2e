/*
 * Holds a process-wide developer mode: a persisted on/off flag, the API and plugins base URLs, and
 * in-memory logs of API calls, received push messages and notification events. The mode turns on
 * after ten registerClick calls or a call to enable. While it is on, logApiCall, logPush and
 * logNotification record entries; while it is off, they record nothing. The show methods render a
 * log as HTML in a full-screen WebView dialog and wire buttons back through JavaScript bridges.
 * The flag and URLs are saved in shared preferences and read once, when the singleton is built.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Firebase.MyFirebaseMessagingService;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.model.entities.push.PushNotification;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.text.StringUtils;
import com.fenvaza.mallcomm.time.Timestamp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeveloperMode {

    /**
     * One notification event: the notification, the op code passed to logNotification, and the
     * time. Only kind 0 shows the notification's own fields in the log view.
     */
    private static class NotificationEntry {

        public NotificationEntry(PushNotification notification, int op, Timestamp time) {
            this.notification = notification;
            kind = op;
            this.time = time;
        }

        PushNotification notification;
        int kind;
        Timestamp time;
    }

    private static final String ENABLED_KEY = "DeveloperMode.Enabled";
    private static final String API_URL_KEY = "DeveloperMode.Current.Api";
    private static final String PLUGINS_URL_KEY = "DeveloperMode.Current.Plugins";

    /**
     * Each log is created on its first write, so it may be null; insertion order decides display
     * order.
     */
    private LinkedHashMap<String, String> apiLog;
    private LinkedHashMap<String, RemoteMessage> pushLog;
    private LinkedHashMap<String, NotificationEntry> notificationLog;

    /**
     * Counts taps while disabled; disable resets it to zero.
     */
    private int clickCount = 0;

    private boolean enabled;
    private String apiUrl;
    private String pluginsUrl;


    public static DeveloperMode getInstance() {
        return SingletonHolder.instance;
    }

    private DeveloperMode() {
        enabled = prefs().getBoolean(ENABLED_KEY, false);
        // With nothing saved, the URLs default to the url_uk_api and url_uk_plugins resources.
        apiUrl = prefs().getString(API_URL_KEY, MallcommApplication.getStringResource(R.string.url_uk_api));
        pluginsUrl = prefs().getString(PLUGINS_URL_KEY, MallcommApplication.getStringResource(R.string.url_uk_plugins));
    }

    public void clearNotifications() {
        if(notificationLog != null)
            notificationLog.clear();
    }

    public void registerClick() {
        Logger.debug("DeveloperMode", "clickOn()");
        // The tenth call while disabled enables the mode. While enabled, calls leave the count at
        // the value that enabled it.
        if (!isEnabled()) {
            clickCount++;
            Logger.debug("DeveloperMode", "conts: " + clickCount);
            if (clickCount >= 10) {
                enable();
            }
        }
    }

    public void disable() {
        enabled = false;
        prefs().edit().putBoolean(ENABLED_KEY, false).commit();
        // Besides clearing the flag, this restores the default URLs and calls
        // SessionHelper.resetSession; the logs are kept.
        setUrls(MallcommApplication.getStringResource(R.string.url_uk_api), MallcommApplication.getStringResource(R.string.url_uk_plugins));
        Toast.makeText(MallcommApplication.getAppContext(), "Developer Mode Disabled", Toast.LENGTH_SHORT).show();
        clickCount = 0;
        SessionHelper.resetSession();
    }

    public void showApiLog(final BaseActivity activity) {
        // With nothing logged, only a toast is shown and no dialog opens.
        if (apiLog == null || apiLog.size() == 0) {
            Toast.makeText(activity, R.string.dev_mode_empty_log, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            WebView webview = new WebView(activity);
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // The page's buttons reach ApiLogBridge under the name APILog.
            webview.addJavascriptInterface(new ApiLogBridge(this, activity), "APILog");
            StringBuilder b = new StringBuilder();
            b.append("<html><body>");
            b.append("<style>\n" +
                    ".button {\n" +
                    "    background-color: #4CAF50;\n" +
                    "    border: none;\n" +
                    "    color: white;\n" +
                    "    padding: 8px 16px;\n" +
                    "    text-align: center;\n" +
                    "    text-decoration: none;\n" +
                    "    display: inline-block;\n" +
                    "    font-size: 12px;\n" +
                    "    margin: 4px 2px;\n" +
                    "    cursor: pointer;\n" +
                    "}\n" +
                    "p.round {\n" +
                    "    border: 2px solid #4CAF50;\n" +
                    "    border-radius: 4px;\n" +
                    "    padding: 4px 4px;\n" +
                    "}" +
                    "</style>");

            List<String> list = new ArrayList<>(apiLog.keySet());
            // The map keeps insertion order, so reversing it puts the newest call on top.
            Collections.reverse(list);
            for (String s : list) {
                String url = apiLog.get(s);
                String shownUrl = url.contains("data=") ? url.substring(0, url.indexOf("data=") + 5) : url;
                String apiBase = shownUrl.replaceAll("([a-z.\\/:\\d-]*\\/v)([a-z.:\\d]*)(\\S*)", "$1$2");
                String version = shownUrl.replaceAll("([a-z.\\/:\\d-]*\\/v)([a-z.:\\d]*)(\\S*)", "$2");
                String endpoint = shownUrl.replaceAll("([a-z.\\/:\\d-]*\\/v)([a-z.:\\d]*)(\\S*)", "$3");

                // The first character and any query part are dropped: "/shops?x=1" and "/shops"
                // both give "shops".
                String endpointName = endpoint.replaceAll("^.|\\?.*", "");
                // Each value goes through html, or through jsArg inside onclick attributes, so
                // quotes and angle brackets in a URL are shown as text rather than read as markup.
                b.append("<p class=\"round\">").append(html(s)).append("<br>").append(html(apiBase)).append("<br>").append(html(endpoint)).append("<br>");
                b.append("<button type=\"button\" class=\"button\" onclick=\"APILog.prettyPrint('").append(jsArg(url)).append("')\">Pretty Print</button>");
                b.append("<button type=\"button\" class=\"button\" onclick=\"APILog.open('").append(jsArg(url)).append("')\">Open</button>");
                b.append("<button type=\"button\" class=\"button\" onclick=\"APILog.email('").append(jsArg(endpointName)).append("', '").append(jsArg(url)).append("')\">Email</button>");
                b.append("</p>");
            }
            b.append("</body></html>");
            // A null base URL loads the string as page data; naming UTF-8 keeps non-ASCII text
            // intact.
            webview.loadDataWithBaseURL(null, b.toString(), "text/html", "utf-8", null);
            alert.setView(webview);

            alert.setCancelable(true);
            final AlertDialog dialog = alert.show();
            // Stretches the shown dialog to fill the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPushLog(final BaseActivity activity) {
        if (pushLog == null || pushLog.size() == 0) {
            Toast.makeText(activity, R.string.dev_mode_empty_log, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            WebView webview = new WebView(activity);
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // Looks the message up by its displayed key and asks the messaging service to show it
            // again as a notification. If the entry has since been evicted or there is no service
            // instance, nothing happens.
            webview.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void open(String key) {
                    RemoteMessage message = pushLog.get(key);
                    if (message != null) {
                        Logger.debug("PushLog", "open: " + message.getMessageId());
                        try {
                            MyFirebaseMessagingService fcm = MyFirebaseMessagingService.getInstance();
                            if (fcm != null)
                                fcm.showNotification(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "PushLog");
            StringBuilder b = new StringBuilder();
            b.append("<html><body>");
            b.append("<style>\n" +
                    ".button {\n" +
                    "    background-color: #4CAF50;\n" +
                    "    border: none;\n" +
                    "    color: white;\n" +
                    "    padding: 8px 16px;\n" +
                    "    text-align: center;\n" +
                    "    text-decoration: none;\n" +
                    "    display: inline-block;\n" +
                    "    font-size: 12px;\n" +
                    "    margin: 4px 2px;\n" +
                    "    cursor: pointer;\n" +
                    "}\n" +
                    "p.round {\n" +
                    "    border: 2px solid #4CAF50;\n" +
                    "    border-radius: 4px;\n" +
                    "    padding: 4px 4px;\n" +
                    "}" +
                    "</style>");
            List<String> list = new ArrayList<>(pushLog.keySet());
            Collections.reverse(list);
            for (String s : list) {
                RemoteMessage message = pushLog.get(s);
                // A null message is listed by its key only, with no details and no button.
                b.append("<p class=\"round\">").append(html(s)).append("<br>");

                if (message != null) {
                    b.append("<br>").append("message_id: ").append(html(nullSafe(message.getMessageId())));
                    b.append("<br>").append("message_type: ").append(html(nullSafe(message.getMessageType())));
                    b.append("<br>").append("from: ").append(html(nullSafe(message.getFrom())));
                    try {
                        // Guarded on its own so that a formatting failure drops only the sent-time
                        // line, not the whole entry.
                        b.append("<br>").append("sent_time: ").append(html(nullSafe(AppHelper.getDateFormat().format(message.getSentTime()))));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    b.append("<br>--------------------------------");
                    for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                        b.append("<br>").append(html(nullSafe(entry.getKey()))).append(": ").append(html(nullSafe(entry.getValue())));
                    }
                    b.append("<br>");

                    // Passes the map key rather than the message, so the bridge reads whatever the
                    // log holds under that key when tapped.
                    b.append("<button type=\"button\" class=\"button\" onclick=\"PushLog.open('").append(jsArg(s)).append("')\">Create Notification</button>");
                }
                b.append("</p>");
            }
            b.append("</body></html>");
            webview.loadDataWithBaseURL(null, b.toString(), "text/html", "utf-8", null);
            alert.setView(webview);

            alert.setCancelable(true);
            final AlertDialog dialog = alert.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNotificationLog(final BaseActivity activity) {
        if (notificationLog == null || notificationLog.size() == 0) {
            Toast.makeText(activity, R.string.dev_mode_empty_log, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            WebView webview = new WebView(activity);
            WebSettings webSettings = webview.getSettings();
            // JavaScript stays off here because this page has no buttons.
            webSettings.setDefaultTextEncodingName("utf-8");

            StringBuilder b = new StringBuilder();
            b.append("<html><body>");
            b.append("<style>\n" +
                    ".button {\n" +
                    "    background-color: #4CAF50;\n" +
                    "    border: none;\n" +
                    "    color: white;\n" +
                    "    padding: 8px 16px;\n" +
                    "    text-align: center;\n" +
                    "    text-decoration: none;\n" +
                    "    display: inline-block;\n" +
                    "    font-size: 12px;\n" +
                    "    margin: 4px 2px;\n" +
                    "    cursor: pointer;\n" +
                    "}\n" +
                    "p.round {\n" +
                    "    border: 2px solid #4CAF50;\n" +
                    "    border-radius: 4px;\n" +
                    "    padding: 4px 4px;\n" +
                    "}" +
                    "p.round2 {\n" +
                    "    border: 2px solid #504caf;\n" +
                    "    border-radius: 4px;\n" +
                    "    padding: 4px 4px;\n" +
                    "}" +
                    "</style>");
            // Unlike the other two logs, this one is shown oldest first.
            for (String s : notificationLog.keySet()) {
                NotificationEntry entry = notificationLog.get(s);

                if (entry != null) {
                    // Kind 0 adds a box with the notification's fields; every entry then gets a
                    // second box with its key and time.
                    if (entry.kind == 0) {
                        b.append("<p class=\"round\">").append("Notification").append("<br>");
                        b.append("id: ").append(html(String.valueOf(entry.notification.getId()))).append("<br>");
                        b.append("title: ").append(html(String.valueOf(entry.notification.getTitle()))).append("<br>");
                        b.append("message: ").append(html(String.valueOf(entry.notification.getMessage()))).append("<br>");
                        b.append("action: ").append(html(entry.notification.getAction().toString())).append("<br>");
                        b.append("schedule: ").append(html(entry.notification.getSchedule().toString())).append("<br>");
                        b.append("showdate: ").append(html(entry.notification.getShowDate().toString()));
                        b.append("</p>");
                    }
                    b.append("<p class=\"round2\">");
                    b.append(html(s)).append("<br>");
                    b.append("time: ").append(html(entry.time.toString()));
                    b.append("</p>");
                }
            }

            b.append("</body></html>");
            webview.loadDataWithBaseURL(null, b.toString(), "text/html", "utf-8", null);
            alert.setView(webview);

            alert.setCancelable(true);
            final AlertDialog dialog = alert.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enable() {
        // Unlike disable, this leaves the URLs and the click count as they are.
        enabled = true;
        prefs().edit().putBoolean(ENABLED_KEY, true).commit();
        Toast.makeText(MallcommApplication.getAppContext(), "Developer Mode Activated", Toast.LENGTH_SHORT).show();
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getPluginsUrl() {
        return pluginsUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Keyed by the current time as formatted by AppHelper. Two calls that format to the same text
     * share a key, so the later URL replaces the earlier one in its original position.
     */
    public void logApiCall(String api) {
        try {
            if (isEnabled()) {
                if (apiLog == null) {
                    // removeEldestEntry runs after each put. Returning true once size reaches 41
                    // evicts the oldest entry, capping the log at 40 calls.
                    apiLog = new LinkedHashMap<String, String>() {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry eldest) {
                            return size() > 40;
                        }
                    };
                }
                apiLog.put(AppHelper.getDateFormat().format(Calendar.getInstance().getTime()), api);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logPush(RemoteMessage message) {
        try {
            if (isEnabled()) {
                if (pushLog == null) {
                    // Same eviction as the API log, but capped at 20 messages.
                    pushLog = new LinkedHashMap<String, RemoteMessage>() {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry eldest) {
                            return size() > 20;
                        }
                    };
                }
                pushLog.put(AppHelper.getDateFormat().format(Calendar.getInstance().getTime()), message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed by id and op, for example '42 [1]', so logging the same pair again overwrites the
     * earlier entry. This log has no size cap and is emptied only by clearNotifications.
     */
    public void logNotification(PushNotification notification, int op, Timestamp time) {
        try {
            if (isEnabled()) {
                if (notificationLog == null) {
                    notificationLog = new LinkedHashMap<>();
                }

                notificationLog.put(notification.getId() + " [" + op + "]", new NotificationEntry(notification, op, time));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SharedPreferences prefs() {
        return AppEnvironment.getPreferences();
    }

    public void setUrls(String api, String plugins) {
        // commit writes synchronously, so the new URLs are stored before the fields change and
        // survive an immediate restart.
        prefs().edit().putString(API_URL_KEY, api).putString(PLUGINS_URL_KEY, plugins).commit();
        this.apiUrl = api;
        this.pluginsUrl = plugins;
    }

    public void setApiUrl(String api) {
        prefs().edit().putString(API_URL_KEY, api).commit();
        this.apiUrl = api;
    }

    public void setPluginsUrl(String plugins) {
        prefs().edit().putString(PLUGINS_URL_KEY, plugins).commit();
        this.pluginsUrl = plugins;
    }

    public static boolean isValidUrl(String url) {
        boolean isURL = false;
        try {
            URL u = new URL(url);
            String host = u.getHost();
            isURL = host != null && host.length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isURL;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees that happens once.
     */
    private static class SingletonHolder {
        private static final DeveloperMode instance = new DeveloperMode();
    }

    private static String nullSafe(String s) {
        return StringUtils.orDefault(s, "(null)");
    }

    private static String html(String s) {
        // String.valueOf turns null into the text 'null' before encoding.
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Two layers. First the string is escaped as a single-quoted JavaScript literal, then
     * HTML-encoded because it sits inside an attribute. The browser decodes the attribute before
     * running the script. Backslashes must be replaced first, or the escapes added afterwards
     * would be doubled. For example, O'Brien becomes O\'Brien, then O\&#39;Brien.
     */
    private static String jsArg(String s) {
        String escaped = String.valueOf(s)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        return TextUtils.htmlEncode(escaped);
    }

}
