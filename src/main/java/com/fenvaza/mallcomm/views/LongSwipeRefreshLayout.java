/*
 * Records vertical finger travel in dispatchTouchEvent before the parent handles each event. It
 * also wraps the app's RefreshListener so that, when the parent fires a refresh, isLongPull picks
 * which of the two callbacks runs. The spinner state is split as well: isRefreshing reports only
 * what setRefreshing set.
 */
package com.fenvaza.mallcomm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout that tells a short pull from a long one. The finger's furthest travel
 * since it went down is kept; when the refresh fires, a travel of LONG_PULL_DP or more is a long
 * pull, anything less a short one.
 */
public class LongSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface RefreshListener {
        void onShortRefresh();

        void onLongRefresh();
    }

    /** Finger travel, in dp, from which a pull counts as long (a refresh needs about 128dp). */
    public static final int LONG_PULL_DP = 300;

    private float downY;
    /**
     * In pixels. This is the largest downward distance since the last ACTION_DOWN, and moving back
     * up does not lower it.
     */
    private float maxPull;
    private boolean appRefreshing;

    public LongSwipeRefreshLayout(Context context) {
        super(context);
    }

    public LongSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the app's two-way listener instead of the parent's OnRefreshListener. Passing null
     * removes any listener.
     */
    public void setOnRefreshListener(final RefreshListener listener) {
        if (listener == null) {
            super.setOnRefreshListener(null);
            return;
        }
        super.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isLongPull()) {
                    listener.onLongRefresh();
                } else {
                    listener.onShortRefresh();
                }
            }
        });
    }

    /** True when the last gesture travelled LONG_PULL_DP or more. */
    public boolean isLongPull() {
        // At density 2.0 the threshold is 600 px. A pull that reached 650 px and then eased back
        // to 400 px still counts as long.
        return maxPull >= LONG_PULL_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch resets the travel, so an earlier gesture never makes this one
                // long.
                downY = ev.getY();
                maxPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Upward movement gives a negative difference, which Math.max ignores.
                maxPull = Math.max(maxPull, ev.getY() - downY);
                break;
        }
        // Every event is still passed to the parent, so recording the travel never takes over the
        // gesture.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True while the app shows the spinner (setRefreshing). The spinner that a pull turns on before
     * the listener is told does not count, so the listener may start its refresh.
     */
    @Override
    public boolean isRefreshing() {
        return appRefreshing;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The flag is stored before the parent is called, so isRefreshing already reports the new
        // state while the parent updates the spinner.
        appRefreshing = refreshing;
        super.setRefreshing(refreshing);
    }

    /** Shows the spinner without calling the listener. */
    public void showRefreshing() {
        setRefreshing(true);
    }

    public void hideRefreshing() {
        setRefreshing(false);
    }
}
