/*
 * Shows a stream item natively: title, subtitle, age, an HTML body in a web view, an optional
 * header image and up to two response buttons. newInstance stores the item in the arguments
 * through createArguments, and onCreateView reads it through the inherited item field while it
 * runs the binders in order. Tapping the image opens the item's document when there is one.
 * Tapping a response button hides both buttons, sends an analytics request in the background and
 * then shows the configured response, either as an image dialog or as an alert. All refresh modes
 * are turned off.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.tasks.JsonFetchTask;
import com.fenvaza.mallcomm.oneview.R;

public class NormalItemFragment extends BaseItemFragment implements WebChromeClient.CustomViewCallback {

    //region Members
    private int getScreenWidth() {
        // Uses Display.getSize on API 13 and above and falls back to the deprecated getWidth if
        // that method is missing at runtime; below API 13 the method returns 0.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(windowSize);
                return windowSize.x;
            }
        } catch (NoSuchMethodError e) {
            return display.getWidth();
        }
        return 0;
    }

    /**
     * Does nothing when the layout has no image view. With an image URL, the view height is fixed
     * before loading; without one, the image container is hidden. When the item has a document,
     * both the image and its container open it on tap; otherwise any click listeners on them are
     * cleared.
     */
    private void setupImage(View layout) {
        ImageView iv = layout.findViewById(R.id.image);
        if (iv != null)
        {
            LinearLayout ll = layout.findViewById(R.id.parent_image);
            String url = item.getStream().getImage();
            if (url != null && !url.equals("")) {
                getResources();
                // Width comes from Resources.getSystem(), which gives the whole device's metrics
                // rather than this fragment's window.
                final int portraitWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                // image height is 3/5 of the screen width
                int portraitHeight = (int)((float)portraitWidth / 5.0f * 3.0f);
                // For a width of 1080 the height is 648; for 1081 the float result 648.6 is cut to
                // 648 by the int cast.
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                params.height = portraitHeight;
                iv.setLayoutParams(params);

                ImageLoader.getInstance().load(url).into(iv);
            } else
            {
                if (ll != null)
                {
                    ll.setVisibility(View.GONE);
                }
            }

            if (item.hasDocument()) { // mame dokument
                // One listener is shared by the image and its container, so tapping either one
                // calls openDocument.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDocument();
                    }
                };
                iv.setOnClickListener(listener);
                if (ll != null)
                {
                    ll.setOnClickListener(listener);
                }
            }
            else
            {
                iv.setOnClickListener(null);
                if (ll != null)
                {
                    ll.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * The item is stored in the fragment arguments, which Android keeps when it recreates the
     * fragment.
     */
    public static NormalItemFragment newInstance(StreamItem item) {
        NormalItemFragment fragment = new NormalItemFragment();
        fragment.setArguments(createArguments(item));
        return fragment;
    }

    /**
     * A null or empty label hides the button. Otherwise the button width is set to the screen
     * width minus 16 pixels, and code ('Y' or 'N') marks the button in the analytics request. A
     * tap hides both button1 and button2, whichever one was pressed, so only one response can be
     * given in this view.
     */
    private void setupButton(final View parent, final int buttonResource, final String label, final String response, final char code) {
        final Button button = parent.findViewById(buttonResource);
        final boolean hasLabel = (label == null || label.equals("")) ? false : true;
        if (!hasLabel)
        {
            button.setVisibility(View.GONE);
        }
        else {//ak nie je prazdny
            button.setText(label);
            button.setWidth(getScreenWidth()-16);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b1 = parent.findViewById(R.id.button1);
                    Button b2 = parent.findViewById(R.id.button2);
                    b1.setVisibility(View.GONE);
                    b2.setVisibility(View.GONE);

                    try {
                        Logger.debug("RESPONSE_BUTTON", "action: "+label);
                        Logger.debug("RESPONSE_BUTTON", "response: "+response);

                        // The analytics URL carries the analytics id, the label and the button
                        // code and is fetched on the shared thread pool. Nothing here waits for
                        // the result, and an exception while building the request is printed while
                        // the response is still shown.
                        AppHelper helper = new AppHelper(getActivity());
                        String url = helper.buildDefaultUrl("/analytics/actions/",
                                "analyticsid="+item.getStreamScl().getAnalyticsid(),
                                "action="+label,
                                "button="+code);
                        new JsonFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The response image is shown only when the whole string has the form "[% text
                    // %]". For example, "[% settings %]" matches, but "see [% x %]" does not,
                    // because the pattern is anchored at both ends.
                    if (response.matches("^\\[% (.*?) \\%\\]$")) {
                        Logger.debug("RESPONSE_BUTTON", "show settings dialog");

                        // Any touch dismisses the dialog, and returning false keeps the touch from
                        // reaching its content.
                        final Dialog dialog = new Dialog(getActivity()) {
                            @Override
                            public boolean dispatchTouchEvent(MotionEvent ev) {
                                dismiss();
                                return false;
                            }
                        };
                        // requestFeature must run before setContentView, or Android throws.
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.item_response_image, null));
                        dialog.show();
                    } else {
                        Logger.debug("RESPONSE_BUTTON", "show alert");

                        // Otherwise the response text itself becomes the alert message, and the
                        // single OK button cancels the dialog.
                        DialogHelper.createAlert(getActivity(), getString(R.string.information), response, false, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                    }
                }
            });
        }
    }

    /**
     * Button 1 takes the yes label and response with code 'Y'; button 2 takes the no pair with
     * code 'N'.
     */
    private void setupButtons(View layout) {
        setupButton(layout, R.id.button1, item.getStream().getButtonYes(), item.getStream().getButtonYesResponse(), 'Y');
        setupButton(layout, R.id.button2, item.getStream().getButtonNo(), item.getStream().getButtonNoResponse(), 'N');
    }

    /**
     * The body HTML is wrapped in a minimal page with no padding or margin and a white background.
     * It is loaded with a null base URL, so relative references in the content do not resolve
     * against any site.
     */
    private void setupContent(View layout)
    {
        NoHorizontallScrollWebView web = layout.findViewById(R.id.itemContent);
        WebSettings webSettings = web.getSettings();

        // JavaScript and DOM storage are enabled so scripts in the item content can run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        Logger.debug("CONTENT_IN_VIEW", item.getStream().getContent());
        web.loadDataWithBaseURL(null, "<html><head><style>html,body{padding:0;margin:0;background-color:#fff;}</style></head><body>"+item.getStream().getContent()+"</body></html>", "text/html", "utf-8", null);
    }
    //endregion

    //region Overrides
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
     * Gives "ITEM/" plus the stream id, e.g. "ITEM/42", or "ITEM/EMPTY" when there is no item or
     * stream.
     */
    @Override
    public String getScreenName() {
        if (item == null || item.getStream() == null)
        {
            return "ITEM/"+"EMPTY";
        }
        return "ITEM/"+ item.getStream().getId();
    }

    /**
     * Uses the base class subtitle first, then the stream title, then null.
     */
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

    //region Fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("OPEN_ITEM", "onAttach");
        if (context instanceof ItemListener) {
            ItemListener mListener = (ItemListener) context;
        }
    }

    /**
     * Texts and age are bound first, then the body, the image, the buttons and the icons. Every
     * binder reads item.getStream(), so the item must be available before the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("OPEN_ITEM", "normal view");
        setHasOptionsMenu(true);
        View layout = inflater.inflate(R.layout.fragment_item, container, false);
        bindText(layout, R.id.itemTitle, item.getStream().getTitle());
        bindText(layout, R.id.itemSubtitle, item.getStream().getSubtitle());
        bindAge(layout);
        setupContent(layout);
        setupImage(layout);
        setupButtons(layout);
        bindAttachedIcon(layout);
        bindImportanceIcon(layout);
        return layout;
    }

    // called when the fragment is detached
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug("OPEN_ITEM", "onDetach");
    }

    /**
     * Empty implementation of the CustomViewCallback method; this class has nothing to restore
     * when a custom view is hidden.
     */
    @Override
    public void onCustomViewHidden() {
    }
    //endregion
}
