/*
 * Stacks three children in a FrameLayout: a gray oval with centred white initials, an image view
 * over it, and a centred spinner on top. Attaching to a window calls load, which shows the spinner
 * and passes the view to AvatarFetchTask. setImage and showPlaceholder switch between the image
 * and the initials, so only one of them is visible at a time. The spinner's visibility is
 * controlled separately, through setLoading.
 */
package com.fenvaza.mallcomm.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvaza.mallcomm.api.model.entities.AvatarInfo;
import com.fenvaza.mallcomm.avatar.AvatarFetchTask;

/**
 * The profile picture: the avatar image when one is stored, otherwise the user's initials on a
 * plain circle, with a spinner over either while the avatar loads.
 */
public class AvatarView extends FrameLayout {
    private final ImageView imageView;
    private final TextView initialsView;
    private final ProgressBar progressBar;
    private AvatarInfo info;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.GRAY);

        // Added first, so the initials sit lowest and the image covers them whenever it is
        // visible.
        initialsView = new TextView(context);
        initialsView.setGravity(Gravity.CENTER);
        initialsView.setTextColor(Color.WHITE);
        initialsView.setBackground(circle);
        addView(initialsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Hidden at first, so the initials show until setImage is called.
        imageView.setVisibility(View.GONE);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        // Wrapped and centred, so the spinner sits in the middle over either the image or the
        // initials.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Shown on a screen (the profile screen, the More menu header): the avatar is fetched.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach starts a new fetch, for example each time the screen is shown again.
        load();
    }

    /**
     * Starts fetching the avatar; AvatarFetchTask fills the view and ends the loading state.
     */
    public void load() {
        setLoading(true);
        AvatarFetchTask.load(this);
    }

    public void refresh() {
        load();
    }

    /**
     * Drops the image and shows the initials.
     */
    public void clear() {
        imageView.setImageDrawable(null);
        showPlaceholder();
    }

    public void setData(String initials, AvatarInfo info) {
        this.info = info;
        // Null initials become empty text, leaving a blank gray circle.
        initialsView.setText(initials != null ? initials : "");
    }

    /**
     * The URI is set again even when unchanged, so a new file at the same path is read.
     */
    public void setImage(Uri uri) {
        // Setting null first makes ImageView drop the current drawable, so the same Uri is decoded
        // again.
        imageView.setImageURI(null);
        imageView.setImageURI(uri);
        // The spinner is left as it is. The caller ends loading with setLoading(false).
        imageView.setVisibility(View.VISIBLE);
        initialsView.setVisibility(View.GONE);
    }

    public void showPlaceholder() {
        imageView.setVisibility(View.GONE);
        initialsView.setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the hidden spinner takes no space in the layout.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
