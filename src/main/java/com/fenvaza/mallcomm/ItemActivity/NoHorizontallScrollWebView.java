/*
 * A WebView that scrolls only up and down. Each route for scrolling or flinging passes the call on
 * with its horizontal part set to zero, and the view reports that it cannot scroll sideways. The
 * overrides cover direct scroll calls, programmatic flings, nested flings and scroll-change
 * notices, so any horizontal offset ends at 0.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NoHorizontallScrollWebView extends WebView {
    public NoHorizontallScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Parents and nested-scroll helpers get false for both directions, so they take sideways
        // gestures for themselves.
        return false;
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // A purely horizontal nested fling, with a vertical velocity of zero, is refused with
        // false and never dispatched.
        if (velocityY != 0) {
            return super.dispatchNestedFling(0, velocityY, consumed);
        } else {
            return false;
        }
    }

    @Override
    public void flingScroll(int vx, int vy) {
        super.flingScroll(0,vy);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Same rule as the outgoing case: a fling with no vertical part is declined, and any other
        // fling goes on without its horizontal part.
        if (velocityY != 0) {
            return super.onNestedFling(target, 0, velocityY, consumed);
        } else {
            return false;
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // A horizontal offset that still gets through is reset here. The overridden setScrollX
        // below always writes 0, whatever value it gets. Only the vertical position is passed on.
        if (x != 0) {
            setScrollX(0);
        }
        super.onScrollChanged(0, y, 0, oldy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(0, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, y);
    }

    @Override
    public void setScrollX(int value) {
        super.setScrollX(0);
    }
}
