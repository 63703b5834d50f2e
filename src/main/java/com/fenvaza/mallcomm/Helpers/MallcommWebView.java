/*
 * A WebView subclass with one optional listener that hears every key event before the input method
 * does. The three constructors only pass through to WebView, so the view can be built in code or
 * inflated from layouts.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * A WebView that reports key events before the input method sees them, so a screen can react to
 * Back while the keyboard is up.
 */
public class MallcommWebView extends WebView {

    public interface OnKeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    /**
     * Only one listener is kept: a later set replaces it, and null turns the hook off.
     */
    private OnKeyPreImeListener onKeyPreImeListener;

    public MallcommWebView(Context context) {
        super(context);
    }

    public MallcommWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MallcommWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        this.onKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener only observes: the event always goes on to WebView's own handling, whatever
        // the listener did.
        if (onKeyPreImeListener != null) {
            onKeyPreImeListener.onKeyPreIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
