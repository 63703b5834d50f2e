/*
 * Draws a count badge over the top-right corner of the layout's children, either as a number in a
 * bordered circle or pill, or as a plain dot. Style comes from a BadgeModel through applyStyle or
 * updateBadge. The count comes either from setBadgeCount or, when setBadgeKey was given a positive
 * id, from BadgeManager on every draw. The badge is painted in dispatchDraw after the children so
 * it sits on top, and show and hide toggle it without touching the style.
 */
package com.fenvaza.mallcomm.Badging;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvaza.mallcomm.data.model.badge.BadgeDisplayMode;
import com.fenvaza.mallcomm.data.model.badge.BadgeModel;

public class BadgeFrame extends FrameLayout {

    private Paint borderPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint backgroundPaint = new Paint();

    private Rect clipBounds = new Rect();

    /**
     * Cleared by hide and set by show; together with displayMode it decides whether dispatchDraw
     * paints anything.
     */
    private boolean visible = true;
    private Object badgeKey = null;
    /**
     * Only a positive id makes dispatchDraw replace count with the registry value for badgeKey,
     * overriding whatever setBadgeCount stored.
     */
    private Integer badgeId = null;

    private int count = 0;

    /**
     * Counts above this are drawn as this value; zero or less turns the cap off.
     */
    private int maxCount = 99;

    private BadgeDisplayMode displayMode = BadgeDisplayMode.NUMBER;

    public BadgeFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(context, attrs);
    }

    public void applyStyle(BadgeModel style) {
        setBackgroundColour(style.backgroundColour);
        setTextColour(style.textColour);
        setBorderColour(style.textColour);

        maxCount = style.maxCount;

        // A style that is not visible forces NONE, so nothing is drawn until a later style brings
        // a mode back.
        displayMode = style.isVisible() ? style.displayMode : BadgeDisplayMode.NONE;
    }

    public void hide() {
        visible = false;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the badge lands on top of them.
        super.dispatchDraw(canvas);

        if (visible && displayMode != BadgeDisplayMode.NONE) {

            // retrieve the badge count from the registry
            if (badgeId != null && badgeId > 0)
                count = BadgeManager.getInstance().getCountFor(badgeKey, badgeId);

            switch(displayMode) {
                case NUMBER:
                    drawNumber(canvas);
                    break;
                case DOT:
                    drawDot(canvas);
                    break;
            }
        } else {
            // Resetting count while hidden means a later setBadgeCount with the old value still
            // counts as a change and invalidates.
            count = 0;
        }
    }

    private void drawDot(Canvas canvas) {
        if (count > 0) {
            canvas.getClipBounds(clipBounds);
            final int width = clipBounds.width();
            final int height = clipBounds.height();
            // The dot centre works out to (width - height/4, height/4) with radius height/8; for a
            // 100 by 80 clip that is a radius 10 circle at (80, 20), two radii in from the top and
            // right.
            final float paddingRight = width / 2.0f;
            final float paddingTop = height / 2.0f;
            final float radius = height / 8.0f;
            final float spaceRight = paddingRight + radius * 2;
            final float spaceLeft = width - spaceRight;
            final float spaceTop = paddingTop - radius * 2;
            final float cy = paddingTop + -spaceTop;
            final float cx = spaceLeft + paddingRight;
            canvas.drawCircle(cx, cy, radius, backgroundPaint);
        }
    }

    private void drawNumber(Canvas canvas) {
        if (count > 0) {

            // constrain the max count
            if (maxCount > 0 && count > maxCount) {
                // The cap is written back into the field, so the clamped value is what a later
                // setBadgeCount compares against.
                count = maxCount;
            }

            String text = "" + count;
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.getClipBounds(clipBounds);
            // The badge box is anchored one pixel inside the top-right corner of the clip.
            float cr = clipBounds.right - 1.0f;  // top right point of badge
            float ct = clipBounds.top + 1.0f;

            // From here on clipBounds holds the text bounds, so the later width() and height()
            // calls read the text size, not the clip.
            textPaint.getTextBounds(text, 0, text.length(), clipBounds);
            float w = clipBounds.width();    // text width
            float h = clipBounds.height();   // text height
            float tx = -clipBounds.left;    // adjustments if text left part is out of clip bound
            float ty = -clipBounds.bottom;

            // Sizes scale with text height; for text 20 px high this gives radius 9, border 2.4, s
            // 10.2 and circleBorderRadius 11.4.
            final float radius = h * 0.45f;
            final float borderWidth = h * 0.12f;

            final float s = radius + borderWidth * 0.5f;

            float circleBorderRadius = radius + borderWidth;
            // Two or more digits get a pill widened by the same padding; a single digit gets a
            // circle.
            if (count > 9) {

                w += circleBorderRadius * 2;
                h += circleBorderRadius * 2;

                final float left = cr - w;
                // tx and ty centre the text bounds in the box: half the spare width in from the
                // left edge, and the baseline half the spare height above the bottom, shifted by
                // the text's own left and bottom offsets.
                tx = tx + ((w - clipBounds.width()) * 0.5f + left);
                ty = ty + ( ct + h - (h-clipBounds.height())*0.5f );

                RectF rect = new RectF();

                rect.left   = left;
                rect.right  = cr;
                rect.top    = ct;
                rect.bottom = ct + h;

                // The fill is inset by a full border width; the stroke is then drawn on a rect
                // inset by half, so its outer edge reaches the box edge and its inner half
                // overlaps the fill.
                rect.inset(borderWidth, borderWidth);

                canvas.drawRoundRect(rect, rect.height() * 0.5f, rect.height() * 0.5f, backgroundPaint);

                rect.inset(-borderWidth*0.5f, -borderWidth*0.5f);

                borderPaint.setStrokeWidth(borderWidth);
                canvas.drawRoundRect(rect, rect.height() * 0.5f, rect.height() * 0.5f, borderPaint);

            } else {

                float s2 = h * 0.5f;

                // With text 20 px high the box is 42.8 px square; the fill radius is 19 and the
                // stroke radius 20.2 at width 2.4, so the stroke's outer edge lands at 21.4,
                // exactly half the box.
                w = h = (circleBorderRadius * 2 + h);

                tx = tx + (cr - w + (w - clipBounds.width()) * 0.5f);
                ty = ty + ( ct + h - (h-clipBounds.height())*0.5f );

                final float cx = cr - (w*0.5f);
                final float cy = ct + (h*0.5f);

                canvas.drawCircle(cx, cy, radius + s2, backgroundPaint);
                borderPaint.setStrokeWidth(borderWidth);
                canvas.drawCircle(cx, cy, s2 + s, borderPaint);

            }

            canvas.drawText(text, tx, ty, textPaint);

        }
    }

    public void initFromAttributes(Context context, AttributeSet attrs) {
        // Clears the flag that lets a ViewGroup skip its own drawing.
        setWillNotDraw(false);

        // defaults
        setTextColour(0xffffffff);
        setBackgroundColour(0xff000000);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
            // Reads android:textSize from the layout; zero or absent falls back to 18 dp.
            final float textSize = a.getDimensionPixelSize(0, 0);
            if (textSize > 0)
                setTextSizePx(textSize);
            else
                setTextSizeDp(18.0f);
            a.recycle();
        } else {
            setTextSizeDp(18.0f);
        }

        backgroundPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBackgroundColour(int colour) {
        backgroundPaint.setColor(colour);
        invalidate();
    }

    /**
     * Only a change invalidates; with a positive badgeId the next draw overwrites this value from
     * the registry anyway.
     */
    public void setBadgeCount(int count) {
        if (this.count != count) {
            this.count = count;
            invalidate();
        }
    }

    /**
     * Register the key and category id to be used for count retrieval from the badge registry
     *
     * @param key the key to use in the callback to do count retrieval
     */
    public void setBadgeKey(Object key, Integer categoryId) {
        // Nothing is invalidated here; the registry count is picked up on the next draw.
        this.badgeKey = key;
        this.badgeId = categoryId;
    }

    public void setBorderColour(int colour) {
        borderPaint.setColor(colour);
        invalidate();
    }

    public void setSize(int size) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Padding is added on top of size so the badge area stays size pixels square; layout
        // params must already be set on the view.
        params.width = getPaddingLeft() + size + getPaddingRight();
        params.height = size + getPaddingTop() + getPaddingBottom();
        setLayoutParams(params);
    }

    public void setTextColour(int colour) {
        textPaint.setColor(colour);
        invalidate();
    }

    public void setTextSizeDp(float dp) {
        Context context = getContext();
        // Falls back to the system display metrics when there is no context.
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        setTextSizePx(px);
    }

    public void setTextSizePx(float px) {
        // Skips the redraw when the size is unchanged.
        if (textPaint.getTextSize() != px) {
            textPaint.setTextSize(px);
            invalidate();
        }
    }

    public void show() {
        visible = true;
        invalidate();
    }

    /**
     * Update the badge count and display style all in one
     *
     * @param count the count to display
     * @param style the style to apply so the badge knows how to display the number
     */
    public void updateBadge(int count, BadgeModel style) {
        // A zero or negative count hides the badge and leaves style and count as they were.
        if(count > 0 && style.isVisible()) {
            applyStyle(style);
            setBadgeCount(count);
            show();
        } else {
            hide();
        }
    }

}
