package com.fenvaza.mallcomm.views.behaviours;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.fenvaza.mallcomm.oneview.R;

public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Returns the behaviour of a view whose layout_behavior is this class; a plain
     * BottomSheetBehavior is rejected with IllegalArgumentException.
     */
    public static <V extends View> CustomBottomSheetBehavior<V> from(V view) {
        BottomSheetBehavior<V> behavior = BottomSheetBehavior.from(view);
        if (!(behavior instanceof CustomBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        return (CustomBottomSheetBehavior<V>) behavior;
    }

    public CustomBottomSheetBehavior() {
    }

    /**
     * CoordinatorLayout needs this constructor to create the behaviour from a layout_behavior XML
     * attribute.
     */
    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Depth-first search of view and its descendants for a HeaderFrame whose hit rect contains (x,
     * y), given in the coordinates of view's parent. It stops at the first match.
     */
    private boolean hitTestHeader(int x, int y, View view) {
        if (view instanceof HeaderFrame) {
            // The Rect is cached in the view's tag so repeated touches reuse it. Any non-Rect tag
            // under this id is replaced.
            Object obj = view.getTag(R.id.tag_hit_rect);
            Rect hitRect = (obj instanceof Rect) ? (Rect) obj : null;
            if (hitRect == null) {
                hitRect = new Rect();
                view.setTag(R.id.tag_hit_rect, hitRect);
            }
            view.getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View childView = ((ViewGroup) view).getChildAt(index);
                // A child's hit rect is in this view's coordinates.
                if (hitTestHeader(x - view.getLeft() + view.getScrollX(), y - view.getTop() + view.getScrollY(), childView)) {
                    return true;
                }
            }
        }
        return false;
    }

    // When expanded or half expanded, only touches that land on a HeaderFrame are passed on.
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        switch (getState()) {
            case STATE_DRAGGING:
            case STATE_SETTLING:
            case STATE_COLLAPSED:
            case STATE_HIDDEN:
                return super.onInterceptTouchEvent(parent, child, event);
            case STATE_EXPANDED:
            case STATE_HALF_EXPANDED:
                if (hitTestHeader(Math.round(event.getX()), Math.round(event.getY()), child)) {
                    return super.onInterceptTouchEvent(parent, child, event);
                }

            // A miss when expanded or half expanded falls through to here, so the event is not passed
            // on.
            default:
                return false;
        }
    }

    /**
     * hitTestHeader matches only views of this class.
     */
    public static class HeaderFrame extends FrameLayout {
        public HeaderFrame(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
