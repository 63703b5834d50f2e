/*
 * Shows a stream item as a web page. onCreate reads the item from the "item" argument that
 * newInstance stores. onCreateView then picks the URL: a positive ticket id builds a ticket-view
 * API URL; otherwise the first http link in the item content is used, or the content itself when
 * there is no such link. loadContent sets up the WebView, keeps link navigation inside it and
 * shows or hides the progress bar as pages start and finish. Exceptions while choosing the page
 * are reported through MallcommApplication, and the inflated view is returned without a loaded
 * page.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.DataBaseWithORM.StreamScl;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebItemFragment extends MallcommFragment {
    //region Interface
    public interface WebItemListener {
    }
    //endregion

    //region Members
    static final Pattern LINK_PATTERN = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
    /**
     * LINK_PATTERN above matches a whole anchor element, ignoring case. This pattern matches an
     * href attribute whose value is double-quoted, single-quoted, or bare up to whitespace, a
     * quote or '>'. The match includes any leading whitespace.
     */
    static final Pattern HREF_PATTERN = Pattern.compile("\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))");
    /**
     * Set in onCreate from the arguments; it stays null when there are none, and onCreateView then
     * loads nothing.
     */
    private StreamItem item;
    /**
     * Found in onCreateView and toggled by the web client callbacks; the null checks cover a
     * layout that lacks it.
     */
    ProgressBar progressBar;

    /**
     * Turns on JavaScript, DOM storage, a wide viewport with overview mode, zoom controls and file
     * access. On API 16 and above, pages from file URLs are denied access to other file and
     * universal origins. A NoSuchMethodError from devices without those setters is ignored.
     */
    private void loadContent(View view, String url) {
        WebView webContent = view.findViewById(R.id.webView);
        WebSettings webSettings = webContent.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);

        try {
            if (Build.VERSION.SDK_INT >= 16) {
                webContent.getSettings().setAllowFileAccessFromFileURLs(false);
                webContent.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
        } catch (NoSuchMethodError e) {
        }

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Returning false from shouldOverrideUrlLoading makes the WebView load clicked links
        // itself instead of passing them to another app.
        webContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.debug("WebViewHelper", "onPageStarted");

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.debug("WebViewHelper", "on Page finished: " + url);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Loading starts only after the client is set, so the first page start already shows the
        // progress bar.
        webContent.loadUrl(url);
    }

    /**
     * The item and its stream must be non-null, because the title is logged first. The item is
     * stored under "item", the key onCreate reads back.
     */
    public static WebItemFragment newInstance(StreamItem item) {
        Logger.debug("OPEN_ITEM", "item name: "+item.getStream().getTitle());

        WebItemFragment fragment = new WebItemFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        Logger.debug("OPEN_ITEM", "still here");

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean canLongRefresh() {
        return false;
    }

    @Override
    public boolean canShortRefresh() {
        return false;
    }

    /**
     * Uses the same naming as the native item view: "ITEM/" plus the stream id, or "ITEM/EMPTY".
     */
    @Override
    public String getScreenName() {
        if (item == null || item.getStream() == null)
        {
            return "ITEM/"+"EMPTY";
        }
        return "ITEM/"+ item.getStream().getId();
    }

    @Override
    public String getSubtitle() {
        String subtitle = super.getSubtitle();
        if (subtitle != null)
        {
            return subtitle;
        }
        else {
            if (item != null && item.getStream() != null) {
                return item.getStream().getTitle();
            }
            return null;
        }
    }
    //endregion

    // returns the href of the first link if it is an http(s) address, otherwise the source itself
    public String extractLink(String source) {

        try {
            // Only the first anchor in the source is checked. If it has no href, or the href text
            // has no "http" in any letter case, the whole source is returned unchanged, and the
            // same happens after any exception.
            Matcher linkMatcher = LINK_PATTERN.matcher(source);
            if (linkMatcher.find()) {
                String link = linkMatcher.group();
                Matcher hrefMatcher = HREF_PATTERN.matcher(link);
                if (hrefMatcher.find()) {
                    String href = hrefMatcher.group();
                    if (href.toLowerCase().contains("http") || href.toLowerCase().contains("https")) {
                        // The value is taken from after the first '=' in the matched attribute,
                        // and every quote is removed. So href='V' gives V, and spaces between '='
                        // and the value stay at its front.
                        int endIndex = href.indexOf("=");
                        String decodedString = href.substring(endIndex + 1);
                        decodedString = decodedString.replaceAll("'", "");
                        decodedString = decodedString.replaceAll("\"", "");
                        return decodedString;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return source;
    }

    //region Fragment Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("OPEN_ITEM", "onAttach");

        if (context instanceof WebItemListener) {
            WebItemListener mListener = (WebItemListener) context;
        }
    }

    // reads the item from the fragment arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("OPEN_ITEM", "onCreate fragment");

        if (getArguments() != null) {
            Logger.debug("OPEN_ITEM", "get argument");
            item = getArguments().getParcelable("item");
            Logger.debug("OPEN_ITEM", "get argument");
        } else {
            Logger.error("OPEN_ITEM", "onCreate fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_web, container, false);

        progressBar = view.findViewById(R.id.webViewProgressBar);

        // A missing stream or StreamScl logs an error and loads nothing. Any exception here is
        // reported instead of escaping view creation.
        try {
            if (item != null) {
                DBStream stream = item.getStream();
                StreamScl streamScl = item.getStreamScl();

                if (stream != null && streamScl != null) {
                    // For ticket id 7 the URL carries ticketid=7 along with the environment's API
                    // base URL, the category id and the analytics id. Zero or less falls back to
                    // the item content.
                    int ticketId = stream.getTicketId();
                    if (ticketId > 0) {
                        String url = new AppHelper(getContext()).buildApiUrl("ticket-view/items",
                                "baseURL="+ AppEnvironment.getInstance().getEnvironment().getApiUrl(),
                                "ticketid="+ticketId,
                                "categoryid="+streamScl.getCategoryid(),
                                "analyticsid="+streamScl.getAnalyticsid()
                        );
                        Logger.debug("WEB", item.getStream().getTitle());
                        Logger.debug("WEB", url);


                        loadContent(view, url);
                    } else {
                        Logger.debug("WEB", item.getStream().getTitle());
                        Logger.debug("WEB", item.getStream().getContent().trim());

                        // The content is trimmed first, so a bare URL surrounded by whitespace is
                        // loaded without it. Content with no anchor reaches loadUrl as it is.
                        loadContent(view, extractLink(item.getStream().getContent().trim()));
                    }
                }
                else {
                    Logger.error("WebItemFragment", "Someone is trying to open web item without StreamScl." );
                }
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
        return view;
    }

    // called when the fragment is detached
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug("OPEN_ITEM", "onDetach");
    }
    //endregion
}
