/*
 * Renders one dashboard cell for a category: its label, its icon, a background shape and
 * optionally a badge. The constructor takes the category's theme, or builds a CategoryTheme from
 * the category when it has none. bindView fills a row view's text and images, creating the shape
 * through createIconDrawable. That method draws a fill and a border, each with drawShape. The
 * shape is a circle unless the theme asks for a rounded rectangle.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvaza.mallcomm.Badging.BadgeFrame;
import com.fenvaza.mallcomm.Badging.BadgeSettings;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.model.CategoryTheme;

public class DashboardIcon {
    int categoryId;
    String label;
    CategoryTheme iconModel;

    public DashboardIcon(int tabIndex, Category category) {
        this.categoryId = category.id;
        this.label = category.name;
        CategoryTheme model = category.theme;
        if (model != null) {
            this.iconModel = model;
        } else {
            this.iconModel = new CategoryTheme(category);
        }
    }

    public Drawable createIconDrawable(Context context, int size) {
        // The bitmap is size pixels square, and both layers below are drawn around its midpoint.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cX = canvas.getWidth() / 2.0f;
        float cY = canvas.getHeight() / 2.0f;
        float strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.dashboard_button_border);

        Paint paint;
        int backgroundColour = iconModel.getBackground();
        // A fully transparent background skips the fill entirely; the same holds for the border
        // below.
        if (Color.alpha(backgroundColour) > 0) {
            // Fill paint
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColour);

            // The fill is inset by a whole stroke width on each side so it meets the border's
            // inner edge. Example: size 100 and stroke 4 give a fill radius of 46.
            float radius = (size - (strokeWidth * 2.0f)) / 2.0f;
            drawShape(context, canvas, cX, cY, radius, paint);
        }

        int borderColour = iconModel.getBorder();
        if (Color.alpha(borderColour) > 0) {
            // Stroke paint
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(borderColour);

            // A stroke is centred on its path, so a radius of (size - stroke) / 2 puts its outer
            // edge exactly at the bitmap edge. With size 100 and stroke 4 the radius is 48, and
            // the stroke covers 46 to 50 from the centre.
            float radius = (size - strokeWidth) / 2.0f;
            drawShape(context, canvas, cX, cY, radius, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public void bindView(View rowView, int cellWidth, Object badgeKey) {
        Context context = rowView.getContext();

        // Zero means no width was given, so the fallback is a sixth of 350 dp. Example: at 2 px
        // per dp, 700 / 3 = 233, then 233 / 2 = 116 with integer division.
        if(cellWidth == 0) {
            int appWidth = Math.round(DisplayUtils.dpToPx(350f, rowView.getContext()));
            cellWidth = (appWidth / 3) / 2;
        }

        TextView textView = rowView.findViewById(R.id.iconText);
        ThemeHelper.applyFont(textView);
        textView.setText(label);

        ImageView icon = rowView.findViewById(R.id.iconImage);
        IconLoader.load(AppHelper.toImageUrl(iconModel.getIcon()), icon, iconModel.getIconColour());

        ImageView shape = rowView.findViewById(R.id.iconShape);
        // The shape is drawn only when the ImageView has none yet, so a reused row keeps its
        // earlier shape even if the size or theme differ.
        if (shape.getDrawable() == null) {
            shape.setImageDrawable(createIconDrawable(context, cellWidth));
        }

        // Update badge
        ViewParent parent = shape.getParent();
        // Badges are bound only when the shape's parent is a BadgeFrame and badges are enabled;
        // otherwise the frame is left as it is.
        if (parent instanceof BadgeFrame) {
            BadgeFrame badge = (BadgeFrame) parent;
            if (BadgeSettings.isEnabled(context)) {

                // Initialise with colours
                int backgroundColour = ContextCompat.getColor(context, R.color.colorBadge);
                int borderColour = ContextCompat.getColor(context, R.color.colorBadgeBorder);
                badge.setBackgroundColour(backgroundColour);
                badge.setBorderColour(borderColour);

                // Bind badge
                badge.setBadgeKey(badgeKey, categoryId);
                badge.setSize(cellWidth);
            }
        }
    }

    public void drawShape(Context context, Canvas canvas, float cX, float cY, float radius, Paint paint) {
        switch (iconModel.getShape()) {
            case RoundedRect:
                // For the rounded rectangle, radius is used as half the side, so the square fills
                // the same box the circle would.
                float squareHalfSide = radius;
                float cornerRadius = DisplayUtils.dpToPx(10f, context);

                // The float-coordinate drawRoundRect overload exists only from API 21; older
                // versions need a RectF.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(cX - squareHalfSide, cY - squareHalfSide, cX + squareHalfSide, cY + squareHalfSide, cornerRadius, cornerRadius, paint);
                } else {
                    RectF rect = new RectF(cX - squareHalfSide, cY - squareHalfSide, cX + squareHalfSide, cY + squareHalfSide);
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                }
                break;

            default:
                canvas.drawCircle(cX, cY, radius, paint);
                break;
        }
    }

    public int getCategoryId() {
        return categoryId;
    }
}
