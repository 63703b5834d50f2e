/*
 * Keeps the state of one web page screen, hosted by either an activity or a fragment, and applies
 * it to a MallcommWebView that is bound later. init reads the arguments and the category's display
 * options, and setup sends the analytics once. bindWebView and bindViews configure the view and
 * its clients, and load restores saved history or starts the request. cleanUp saves history and
 * destroys the view, so a later bind and load can show the same page. Pages call back through the
 * Bridge exposed as window.Android; its calls are moved onto the activity's UI thread and answered
 * by evaluating a named JavaScript function.
 */
package com.fenvaza.mallcomm.Helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.QrReader.ScanningActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.plugin.CalendarEvents;
import com.fenvaza.mallcomm.plugin.PluginDataSubmitter;
import com.fenvaza.mallcomm.plugin.PluginSubmission;

import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Drives a MallcommWebView for WebViewActivity and fragments/WebViewFragment. The steps, in order:
 * init (arguments), setup, bindWebView, bindViews, load; then the lifecycle calls (attach,
 * resume, pause, saveState, cleanUp, detach). It also builds the URLs of category and plugin
 * pages.
 */
public class WebViewHelper {

    /**
     * Request code of the page's file chooser.
     */
    private static final int FILE_CHOOSER_REQUEST = 3001;

    /**
     * The display options of a category's page, from its data_json.
     */
    public static class Config {
        /**
         * False unless the category's data_json sets the "fullscreen" flag.
         */
        private boolean fullScreen;

        /**
         * A null category, an empty data_json or text that is not JSON all give the default
         * config, with fullScreen false; only the last case is logged.
         */
        static Config forCategory(Category category) {
            Config config = new Config();
            if (category != null && category.dataJson != null && category.dataJson.length() > 0) {
                try {
                    config.fullScreen = JsonHelper.getFlag(new JSONObject(category.dataJson), "fullscreen");
                } catch (Exception e) {
                    Logger.debug("WebViewHelper", "data_json is not JSON");
                }
            }
            return config;
        }

        public boolean isFullScreen() {
            return fullScreen;
        }
    }

    /**
     * The page history of the web view.
     */
    public class History {
        /**
         * True while the web view cannot go back, that is on the first page.
         */
        public boolean isAtRoot() {
            // Also true when no web view is bound, for example before bindWebView or after
            // cleanUp.
            return webView == null || !webView.canGoBack();
        }
    }

    /**
     * Replaced by attach and cleared by detach; while it is null, getContext falls back to the
     * fragment's activity and then to the application context.
     */
    private Activity activity;
    private MallcommFragment fragment;

    private String url;
    private String title;
    /**
     * 0 means no category, and getCategory then returns null without asking CategoryManager.
     */
    private int categoryId;
    private boolean runCategoriesAnalytics;
    private String postData;
    /**
     * Starts as the default, so getConfig never returns null, even when init gets no arguments.
     */
    private Config config = new Config();
    private final History history = new History();

    private MallcommWebView webView;
    private ProgressBar progressBar;
    /**
     * Set by saveState and used up by the next load, which restores it and clears it.
     */
    private Bundle webState;
    /**
     * The page's pending file-chooser request; handleActivityResult answers it, or it is answered
     * with null when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public WebViewHelper(Activity activity) {
        this.activity = activity;
    }

    public WebViewHelper(MallcommFragment fragment) {
        this.fragment = fragment;
        // The fragment's activity is null if the fragment is not attached yet, which is why
        // getContext asks the fragment again later.
        this.activity = fragment.getActivity();
    }

    // region URLs

    /**
     * The address a category's page opens: its plugin page for a plugin category, with from as
     * the plugin data, else the category's url.
     */
    public static String getCategoryUrl(Category category, String from) {
        // category must not be null, since isPlugin reads its type.
        if (isPlugin(category)) {
            return buildPluginUrl(category, from);
        }
        return category.url;
    }

    /**
     * The address opened in the browser: the plugin page when asPlugin is set, else the page of
     * getCategoryUrl.
     */
    public static String getBrowserUrl(Category category, String from, boolean asPlugin) {
        // With asPlugin set, the plugin page is built even for a category whose type is not a
        // plugin type.
        if (asPlugin) {
            return buildPluginUrl(category, from);
        }
        return getCategoryUrl(category, from);
    }

    /**
     * A signed plugin-page URL: the category's url on the plugins host (its own host when the url
     * is absolute), with the category id and the plugin data in the cipher.
     */
    public static String buildPluginUrl(Category category, String pluginData) {
        // A relative category url is resolved against the plugins host of the current environment.
        String base = AppEnvironment.getInstance().getEnvironment().getPluginsUrl();
        String path = category.url != null ? category.url : "";
        try {
            // For an absolute url, its protocol and authority replace the base, and getFile keeps
            // the path together with its query; a malformed url is reported and used whole as the
            // path on the plugins host.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                URL pageUrl = new URL(path);
                base = pageUrl.getProtocol() + "://" + pageUrl.getAuthority();
                path = pageUrl.getFile();
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
        // Leading slashes are stripped, so "/plugins/page" and "plugins/page" give the same path.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // buildApiUrl gets the path plus four name=value strings; null plugin data is sent as an
        // empty value.
        AppHelper helper = new AppHelper(MallcommApplication.getAppContext());
        return helper.buildApiUrl(path,
                "baseURL=" + base,
                "categoryid=" + category.id,
                "plugin_data=" + (pluginData != null ? pluginData : ""),
                "webview_version=9");
    }

    private static boolean isPlugin(Category category) {
        SegueType type = category.getTypeDescriptor();
        return type == SegueType.segue_plugin || type == SegueType.segue_plugin_event_list;
    }

    // endregion

    // region Steps

    /**
     * Reads the page's arguments: url, title, categoryid, runCategoriesAnalytics and postData.
     */
    public void init(Bundle arguments) {
        // With no arguments nothing is read, and the earlier values, including the default config,
        // stay.
        if (arguments == null) return;
        url = arguments.getString("url");
        title = arguments.getString("title");
        categoryId = arguments.getInt("categoryid", 0);
        runCategoriesAnalytics = arguments.getBoolean("runCategoriesAnalytics", false);
        postData = PostDataHelper.getInstance().retrieve(arguments, "postData");
        // The category is looked up only when categoryid is positive.
        config = Config.forCategory(getCategory());
    }

    /**
     * Before the views: cookies are accepted and, for a page opened from its category, the
     * category's analytics are sent once.
     */
    public void setup() {
        // Cookies are switched on in the app-wide CookieManager, not only for this view.
        CookieManager.getInstance().setAcceptCookie(true);
        if (runCategoriesAnalytics) {
            Category category = getCategory();
            if (category != null) {
                AnalyticsRequests.sendCategoryAnalytics(getContext(), category.getTypeDescriptor(), category.id);
            }
            // Cleared even when the category is not found, so a later setup, such as after the
            // views are rebuilt, sends nothing.
            runCategoriesAnalytics = false;
        }
    }

    /**
     * Only stores the views; bindViews has to follow before load, and load does nothing until a
     * web view is bound.
     */
    public void bindWebView(MallcommWebView webView, ProgressBar progressBar) {
        this.webView = webView;
        this.progressBar = progressBar;
    }

    /**
     * Settings and clients of the bound web view: JavaScript and storage on, the page's Bridge,
     * progress shown while a page loads, links that are not web pages handed to the system, and the
     * page's file chooser.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void bindViews() {
        if (webView == null) return;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                super.onPageStarted(view, pageUrl, favicon);
                // The bar is optional, and every client callback checks it because cleanUp sets it
                // to null.
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                // http and https links stay in the web view; any other scheme, such as tel: or
                // mailto:, is handed to the system.
                if (pageUrl.startsWith("http://") || pageUrl.startsWith("https://")) {
                    return false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                    // NEW_TASK is needed because getContext may fall back to the application
                    // context, which cannot start an activity without it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    // A scheme that no app handles throws here; the error is reported and true is
                    // still returned, so the web view never tries to load that link.
                    MallcommApplication.reportException(e);
                }
                return true;
            }
        });

        // Added here, before load, so the first page's scripts already find the global "Android".
        webView.addJavascriptInterface(new Bridge(), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still pending is answered with null first, so the page's
                // earlier request is not left without an answer.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                } catch (Exception e) {
                    // Returning false tells the web view that no chooser is open; the callback is
                    // dropped, so handleActivityResult will not answer it.
                    filePathCallback = null;
                    MallcommApplication.reportException(e);
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Restores the saved page when there is one, else posts the POST data to the url or opens it.
     */
    public void load() {
        if (webView == null) return;
        // Saved history wins over the arguments, so a rebuilt view returns to the page the user
        // was on rather than to the first url.
        if (webState != null) {
            webView.restoreState(webState);
            // Cleared so that a later load on the same helper starts the url again.
            webState = null;
        } else if (url != null) {
            if (postData != null) {
                webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Delivers the file chooser's result to the page.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            // parseResult gives null for a cancelled pick, which tells the page that no file was
            // chosen; the callback is then cleared so it is answered only once.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    /**
     * Back goes to the previous page when there is one; returns true when it did.
     */
    public boolean handleBackPressed() {
        // A false result leaves Back to the caller.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Up leaves the page: the keyboard is hidden first.
     */
    public void onHomePressed() {
        if (activity != null) {
            AppHelper.hideKeyboard(activity);
        }
    }

    public void refresh() {
        if (webView != null) {
            webView.reload();
        }
    }

    // endregion

    /**
     * What a page may ask of the app, as window.Android: add an event to the calendar, queue its
     * plugin data for submission, pick a file or scan a QR code. Calls come on a background thread;
     * a result goes back to the page as a call of the named JavaScript function with one string.
     */
    public class Bridge {
        @JavascriptInterface
        public void addToCalendar(final String eventJson) {
            // Bridge methods run off the UI thread, so each one reaches the activity through
            // onActivity.
            onActivity(activity -> {
                try {
                    CalendarEvents.addToCalendar(activity, eventJson);
                } catch (Exception e) {
                    MallcommApplication.reportException(e);
                }
            });
        }

        @JavascriptInterface
        public void submitPluginData(final String postId, final String pluginData, final String config) {
            onActivity(activity -> {
                try {
                    // The submission carries the helper's categoryId and the url from the
                    // arguments together with the page's values.
                    PluginDataSubmitter.getInstance().submit(activity,
                            new PluginSubmission(categoryId, url, postId, pluginData, config));
                } catch (Exception e) {
                    MallcommApplication.reportException(e);
                }
            });
        }

        @JavascriptInterface
        public void pickFile(final String mimeTypes, final String callback) {
            // mimeTypes is a comma-separated list, such as "image/png,image/jpeg", split into an
            // array; callback names the page's JavaScript function that receives the data URL.
            onActivity(activity -> activity.pickFiles(mimeTypes.split(","), new ContentPicker.PickCallback() {
                @Override
                public void onStart() { }

                @Override
                public void onResult(String dataUrl) {
                    callPage(callback, dataUrl);
                }
            }));
        }

        @JavascriptInterface
        public void scanQrCode(final String callback) {
            onActivity(activity -> activity.startQrScan(new ScanningActivity.QrScanCallback() {
                @Override
                public void onQrScanned(String text) {
                    callPage(callback, text);
                }

                @Override
                public void onQrScanFailed() {
                    // A failed scan calls the page's function with null.
                    callPage(callback, null);
                }
            }));
        }
    }

    private interface ActivityAction {
        void run(BaseActivity activity);
    }

    private void onActivity(final ActivityAction action) {
        final Context context = getContext();
        // When the context is not a BaseActivity, such as the application context after detach,
        // the call is dropped without notice.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(() -> action.run((BaseActivity) context));
        }
    }

    private void callPage(String function, String value) {
        if (webView != null && function != null && function.length() > 0) {
            // JSONObject.quote turns the value into a JavaScript string literal: function "onScan"
            // with the value a"b gives onScan("a\"b"). A null or empty function name does nothing.
            webView.evaluateJavascript(function + "(" + (value != null ? JSONObject.quote(value) : "null") + ")", null);
        }
    }

    // region Lifecycle

    public void attach(Activity activity) {
        // attach and detach only swap the activity; the web view and the saved state stay.
        this.activity = activity;
    }

    public void detach() {
        this.activity = null;
    }

    public void resume() {
        if (webView != null) webView.onResume();
    }

    public void pause() {
        if (webView != null) webView.onPause();
    }

    /**
     * Keeps the page history, so load() after the views are built again shows the same page.
     */
    public void saveState() {
        // Replaces any earlier saved state; with no web view bound, the earlier state is kept.
        if (webView != null) {
            webState = new Bundle();
            webView.saveState(webState);
        }
    }

    /**
     * The views are gone: the state is kept and the web view released.
     */
    public void cleanUp() {
        if (webView != null) {
            // State is saved before destroy, because a destroyed view can no longer save it.
            saveState();
            webView.stopLoading();
            webView.destroy();
            // Nulled so that the lifecycle calls and callPage skip the destroyed view until a new
            // one is bound.
            webView = null;
        }
        progressBar = null;
    }

    // endregion

    public String getTitle() {
        return title;
    }

    public Config getConfig() {
        return config;
    }

    public History getHistory() {
        return history;
    }

    private Category getCategory() {
        return categoryId > 0 ? CategoryManager.getInstance().getCategory(categoryId) : null;
    }

    private Context getContext() {
        // Tries the attached activity, then the fragment's activity, and falls back to the
        // application context when neither is there.
        if (activity != null) return activity;
        if (fragment != null && fragment.getActivity() != null) return fragment.getActivity();
        return MallcommApplication.getAppContext();
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        // The fragment is preferred, so the result comes back through the fragment's
        // onActivityResult.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
