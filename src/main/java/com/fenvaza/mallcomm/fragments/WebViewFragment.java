/*
 * Shows a web page in a MallcommWebView, with WebViewHelper handling loading, history, title and
 * state. The factories put the URL, category id, optional title, analytics flag and stored post
 * data into the arguments. onCreate builds the helper from them once, onCreateView binds the web
 * view and progress bar, onActivityCreated loads, and later lifecycle calls are forwarded to the
 * helper. Keyboard handling watches layout changes for the input method starting or stopping and
 * tells MainActivity to show or hide the keyboard. It also parks focus on a placeholder view,
 * which hands focus back to the web view shortly after.
 */
package com.fenvaza.mallcomm.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.MallcommWebView;
import com.fenvaza.mallcomm.Helpers.PostDataHelper;
import com.fenvaza.mallcomm.Helpers.WebViewHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.oneview.R;

public class WebViewFragment extends MallcommFragment {



    /**
     * Set in onCreateView; the keyboard listeners are registered only once it exists.
     */
    private MallcommWebView webView;
    /**
     * -1 marks a document page with no category.
     */
    private int categoryId;

    /**
     * Created in onCreate; several methods call it without a null check and so rely on onCreate
     * having run.
     */
    private WebViewHelper webHelper;

    /**
     * Same as the full factory with no post data.
     */
    public static WebViewFragment newInstance(String urlString, Category category, String title, boolean isRootFragment) {
        return newInstance(urlString, null, category, title, isRootFragment);
    }

    public static WebViewFragment newDocumentInstance(String title, String url) {
        Logger.debug("WebViewFragment", "new instance");
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        // The category only supplies id -1; its title is not put into the arguments.
        Category category = new Category();
        category.name = title;
        category.url = url;
        category.id = -1;
        fragment.categoryId = -1;

        bundle.putString("url", url);
        bundle.putInt("categoryid", category.id);
        // Document pages do not run category analytics.
        bundle.putBoolean("runCategoriesAnalytics", false);
        fragment.setArguments(bundle);
        Logger.debug("WebViewFragment", "new instance is ready");

        return fragment;
    }
    public static WebViewFragment newInstance(String urlString, String postData, Category category, String title, boolean isRootFragment){
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", urlString);
        // category must be non-null; the title is optional and stored only when given.
        bundle.putInt("categoryid", category.id);
        if(title!=null) {
            bundle.putString("title", title);
        }
        bundle.putBoolean("runCategoriesAnalytics", isRootFragment);

        PostDataHelper dataHelper = PostDataHelper.getInstance();
        // Post data goes through PostDataHelper under the key "postData" instead of straight into
        // the bundle.
        dataHelper.store(postData, bundle, "postData");

        fragment.setArguments(bundle);
        // onCreate reads the id from the arguments again, so the value also holds after the system
        // recreates the fragment.
        fragment.categoryId = category.id;
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        if(webHelper!=null) {
            // Reattaches to the activity before resuming, then registers the keyboard listeners
            // now that the view exists.
            webHelper.attach(getActivity());
            webHelper.resume();
        }
        addKeyboardListeners();
    }

    @Override
    public String getScreenName() {
        // For id 7 the name is the PICKED path followed by "/category/7"; for -1 it is "document/"
        // plus the current Unix time in seconds, so it can differ between calls.
        if (this.categoryId >= 0) {
            return ApiPath.PICKED.getPath() + "/category/" + this.categoryId;
        } else {
            return "document/" + System.currentTimeMillis() / 1000L;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on webHelper having been created in onCreate.
        webHelper.saveState();
    }

    @Override
    public String getSubtitle() {
        return webHelper.getTitle();
    }

    @Override
    public boolean isRootScreen() {
        return webHelper.getHistory().isAtRoot();
    }

    @Override
    public boolean isHeaderHidden() {
        // Returns whatever the helper's back handling returns; inside a TabFragment, true stops
        // the tab from popping its own stack.
        if(webHelper!=null) {
            return webHelper.handleBackPressed();
        }
        return false;
    }

    @Override
    public void onShortRefresh() {
        if(webHelper!=null) {
            webHelper.refresh();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup, view binding and loading run in this order, after onCreateView has bound the web
        // view.
        webHelper.setup();
        webHelper.bindViews();
        webHelper.load();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        webHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // When the placeholder gains focus, focus returns to the web view after 100 ms, if the
            // view still exists.
            if(hasFocus){
               handler.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       if(webView!=null) {
                           webView.requestFocus();
                       }
                   }
               }, 100);
            }
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Starts false, so the first layout with the input method accepting text counts as the
        // keyboard opening.
        boolean lastAcceptingText = false;

        @Override
        public void onGlobalLayout() {
            Activity activity = getActivity();

            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    boolean acceptingText = imm.isAcceptingText();

                    // Acts only on changes: false to true shows the keyboard, and true to false
                    // moves focus to the placeholder and hides the keyboard.
                    if (lastAcceptingText != acceptingText) {
                        if (acceptingText){
                            onShowKeyboard();
                        }
                        else{
                            noFocusView.requestFocus();
                            onHideKeyboard();
                        }
                        lastAcceptingText = acceptingText;
                    }
                }
            }
        }
    };

    private boolean layoutListenerAdded = false;

    protected void addKeyboardListeners(){
        // Prevents double registration. The flag is set only once webView exists, so a call before
        // onCreateView registers nothing and a later call retries.
        if(layoutListenerAdded){
            return;
        }
        if(webView!=null) {
            webView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            // When the back key is released, focus moves to the placeholder and a script blurs
            // whatever element the page has focused; any exception is printed.
            webView.setOnKeyPreImeListener(new MallcommWebView.OnKeyPreImeListener() {
                @Override
                public void onKeyPreIme(int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            try {
                                noFocusView.requestFocus();
                                webView.loadUrl("javascript: if (document.activeElement != document.body) document.activeElement.blur();");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
            layoutListenerAdded = true;
        }
    }

    protected void removeKeyboardListeners(){
        // The flag is cleared only when the web view is present to unregister from; the keyboard
        // is hidden in every case.
        if(layoutListenerAdded){
            if(webView!=null) {
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
                layoutListenerAdded = false;
            }
        }
        onHideKeyboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("WebViewFragment", "onCreate");
        // A fragment the system recreates has only its arguments.
        categoryId = getArguments().getInt("categoryid");
        // The helper is created once per instance; later onCreate calls keep the existing one and its
        // state.
        if(webHelper==null) {
            webHelper = new WebViewHelper(this);
            webHelper.init(getArguments());
        }
        Logger.debug("WebViewFragment", "end onCreate");
    }

    protected void onHideKeyboard(){
        Logger.debug("WebViewFragment", "onHideKeyboard");
        // Does nothing when MainActivity has no instance.
        MainActivity activity = MainActivity.getInstance();
        if(activity!=null) {
            activity.hideKeyboard();
        }
    }

    protected void onShowKeyboard() {
        Logger.debug("WebViewFragment", "onShowKeyboard");
        MainActivity activity = MainActivity.getInstance();
        if(activity!=null) {
            activity.showKeyboard();
        }

    }

    /**
     * Placeholder that takes focus away from the page.
     */
    private View noFocusView;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "JavascriptInterface"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("WebViewFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.activity_web_view, null);
        webView = rootView.findViewById(R.id.web_view);
        ProgressBar progressBar = rootView.findViewById(R.id.webViewProgressBar);
        noFocusView =  rootView.findViewById(R.id.no_focus_view);
        noFocusView.setOnFocusChangeListener(focusChangeListener);
        webView.requestFocus();
        // The helper exists here whenever onCreate ran first.
        if (webHelper!=null) {
            webHelper.bindWebView(webView, progressBar);
        }
        Logger.debug("WebViewFragment", "end onCreateView");

        return rootView;
    }



    @Override
    public void onDestroy() {
        if(webHelper!=null) {
            // Detaches the helper before the fragment's own teardown.
            webHelper.detach();
        }
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webHelper!=null) {
            // The helper is cleaned up first; webView is still set, so the layout listener can
            // still be removed.
            webHelper.cleanUp();
        }
        removeKeyboardListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webHelper!=null) {
            webHelper.pause();
        }
    }

    @Override
    public int getSoftInputMode() {
        // The window resizes for the keyboard instead of panning.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public boolean isRefreshable() {
        // Not refreshable and no short refresh, though a long refresh is allowed; onShortRefresh
        // still reloads through the helper if called.
        return false;
    }

    @Override
    public boolean canShortRefresh() {
        return false;
    }

    @Override
    public boolean canLongRefresh() {
        return true;
    }
}
