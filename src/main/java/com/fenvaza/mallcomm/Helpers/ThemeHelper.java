/*
 * Adapts the UI to the build's app id, which is read once from the appid integer resource. The
 * isAppIdN checks choose fonts, bold fields and which drawable name becomes the action bar logo.
 * setupLogoWithLayout installs the toolbar, the back arrow and a custom logo view. It returns an
 * ActionBarLogo that later switches between that logo layout and a plain title, and loads a remote
 * image into the logo when asked. Typefaces are cached by asset path in one static table shared by
 * all calls.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.fenvaza.mallcomm.ForgottenPasswordActivity;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Registration.RegisterActivity;
import com.fenvaza.mallcomm.oneview.R;

import java.util.Hashtable;

public class ThemeHelper {

    /**
     * Needs a non-empty string, because substring(0, 1) throws on "". For example, "hELLO" becomes
     * "Hello", with case changed in the default locale.
     */
    public static String capitalize(final String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * The nested Holder class is set up only on the first getAppId call, and the JVM does this
     * once. So the resource is read lazily and only one time, and the application instance must
     * exist by then.
     */
    private static class AppIdHolder {

        final int appId;

        AppIdHolder(int appId) {
            this.appId = appId;
        }

        static AppIdHolder getInstance() {
            return Holder.INSTANCE;
        }

        static class Holder {
            static final AppIdHolder INSTANCE = new AppIdHolder(
                MallcommApplication.getInstance().getResources().getInteger(R.integer.appid)
            );
        }
    }

    public static int getAppId() {
        return AppIdHolder.getInstance().appId;
    }

    /**
     * True for the eight ids listed here. It also decides whether setupLogoWithLayout tints the
     * back arrow.
     */
    public static boolean isAnyKnownApp() {
        return isAppId13() || isAppId6() || isAppId20() || isAppId22() || isAppId27() || isAppId29() || isAppId34() || isAppId37();
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equalsNullSafe(final String left, final String right) {
        return (left == null) ? (right == null) : left.equals(right);
    } 

    /**
     * Profile screen buttons stretch to the full width for the same apps that get the tinted arrow.
     */
    public static boolean useFullWidthButtons() {
        return isAnyKnownApp();
    }

    public static boolean isAppId1() {
        return getAppId() == 1;
    }
    public static boolean isAppId5() {
        return getAppId() == 5;
    }
    public static boolean isAppId6() {
        return getAppId() == 6;
    }
    public static boolean isAppId10() {
        return getAppId() == 10;
    }
    public static boolean isAppId12() {
        return getAppId() == 12;
    }
    public static boolean isAppId13() {
        return getAppId() == 13;
    }
    public static boolean isAppId15() {
        return getAppId() == 15;
    }
    public static boolean isAppId16() {
        return getAppId() == 16;
    }
    public static boolean isAppId20() {
        return getAppId() == 20;
    }
    public static boolean isAppId19() {
        return getAppId() == 19;
    }
    public static boolean isAppId22() {
        return getAppId() == 22;
    }
    public static boolean isAppId23() {
        return getAppId() == 23;
    }
    public static boolean isAppId24() {
        return getAppId() == 24;
    }
    public static boolean isAppId25() {
        return getAppId() == 25;
    }
    public static boolean isAppId26() {
        return getAppId() == 26;
    }
    public static boolean isAppId27() {
        return getAppId() == 27;
    }
    public static boolean isAppId29() {
        return getAppId() == 29;
    }
    public static boolean isAppId32() {
        return getAppId() == 32;
    }
    public static boolean isAppId33() {
        return getAppId() == 33;
    }
    public static boolean isAppId34() {
        return getAppId() == 34;
    }
    public static boolean isAppId37() {
        return getAppId() == 37;
    }

    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    /**
     * A failed load returns null and is not cached, so a missing asset is tried again on every
     * call. A loaded typeface is reused for as long as the process lives.
     */
    public static Typeface loadTypeface(final Context context, String path) {
        Typeface foundTypeface = typefaceCache.get(path);
        if (foundTypeface == null) {
            try {
                foundTypeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception ex) {
                return null;
            }
            typefaceCache.put(path, foundTypeface);
            return foundTypeface;
        } else {
            return foundTypeface;
        }
    }

    public static String getAppTitle() {
        // The "by" string is capitalised, then joined to the client name with a space.
        return capitalize(MallcommApplication.getStringResource(R.string.by)) + " " + MallcommApplication.getStringResource(R.string.client_name);
    }

    /**
     * Only apps 16, 25 and 24 get a custom font. Other apps, and loads that fail, keep the label's
     * current typeface.
     */
    public static void applyFont(final TextView label) {
        if (isAppId16()) {
            Typeface typeface = loadTypeface(label.getContext(), "fonts/Battlebridge-Bold.otf");
            if (typeface != null) {
                label.setTypeface(typeface);
            }
        } else if (isAppId25()) {
            Typeface typeface = loadTypeface(label.getContext(), "fonts/Gotham-Black.otf");
            if (typeface != null) {
                label.setTypeface(typeface);
            }
        } else if (isAppId24()) {
            Typeface typeface = loadTypeface(label.getContext(), "fonts/IndianTypeFoundry-Zahrah-Semibold.otf");
            if (typeface != null) {
                label.setTypeface(typeface);
            }
        }
    }

    public static void applyBoldField(final EditText field) {
        if (isAppId16()) {
            field.setTypeface(null, Typeface.BOLD);
        }
    }

    public static void refreshSession(final View view) {
        if (isAppId25() || isAppId24()) {
            MallcommApplication.getInstance();
        }
    }

    /**
     * Both flags are set together, so the home icon and the up arrow appear or disappear as a
     * pair. Nothing happens when there is no support action bar.
     */
    public static void setHomeAsUp(final AppCompatActivity activity, boolean value) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(value);
            actionBar.setDisplayHomeAsUpEnabled(value);
        }
    }

    public static ActionBarLogo setupLogo(final AppCompatActivity activity, boolean backEnabled) {
        return setupLogoWithLayout(activity, backEnabled, R.layout.actionbar_centering_logo);
    }

	/**
	 * Holds the logo ImageView made by setupLogoWithLayout, plus what it needs to switch the
	 * toolbar between a custom logo view and a plain title.
	 */
	public static class ActionBarLogo {
		/**
		 * The toolbar start inset saved before the left-aligned layout set it to zero; 0 means
		 * there is nothing to restore.
		 */
		int insetStart;
		ImageView logoView;
		int fallbackResId;
		/**
		 * True only in MainActivity, where the logo comes from AppHelper.getNavbarLogoUrl instead
		 * of a drawable.
		 */
		boolean useRemoteImage;
		/**
		 * Starts as "FORCE_CHECK_LOGO", which matches no real URL and not null. So the first apply
		 * always loads either the URL or the fallback drawable.
		 */
		String currentUrl;
		int paddingPx;
		int imagePaddingPx;

		ActionBarLogo(int insetStart, ImageView logoView, int fallbackResId, boolean useRemoteImage, String currentUrl) {
			this.insetStart = insetStart;
			this.logoView = logoView;
			this.fallbackResId = fallbackResId;
			this.useRemoteImage = useRemoteImage;
			this.currentUrl = currentUrl;
			this.paddingPx = this.logoView.getContext().getResources().getDimensionPixelSize(R.dimen.logo_padding);
			this.imagePaddingPx = this.logoView.getContext().getResources().getDimensionPixelSize(R.dimen.logo_padding_image);
		}

		/**
		 * Shows the custom logo view, hides the title and removes the start inset so the logo sits
		 * flush with the edge.
		 */
		private void applyDefaultLayout(final AppCompatActivity activity) {
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
			    actionBar.setDisplayShowCustomEnabled(true);
			    actionBar.setDisplayShowTitleEnabled(false);
			    if (toolbar != null) {
				toolbar.setContentInsetsRelative(0, toolbar.getContentInsetEnd());
			    }
			}
		}

		/**
		 * The reverse of applyDefaultLayout, used when the remote logo fails. It restores the
		 * saved inset only if one was recorded.
		 */
		public void applyLogoLayout(final AppCompatActivity activity) {
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
			    actionBar.setDisplayShowCustomEnabled(false);
			    actionBar.setDisplayShowTitleEnabled(true);
			    if (toolbar != null && insetStart > 0) {
				toolbar.setContentInsetsRelative(insetStart, toolbar.getContentInsetEnd());
			    }
			}
		}

		/**
		 * Reloads only when the navbar URL differs from the last one applied, so repeated calls do
		 * not fetch it again. A null URL falls back to the drawable when there is one. Every call
		 * ends in the logo layout.
		 */
		public void apply(final AppCompatActivity activity) {
			logoView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			if (useRemoteImage) {
				String url = AppHelper.getNavbarLogoUrl();
				if (!ThemeHelper.equalsNullSafe(url, currentUrl)) {
					currentUrl = url;
					if (url != null) {
						Picasso.get().load(url).into(logoView);
					} else if (fallbackResId != 0) {
						logoView.setImageResource(fallbackResId);
					}
				}
			}
			applyDefaultLayout(activity);
		}

		/**
		 * Uses the image padding instead of the plain logo padding. On failure the toolbar shows
		 * fallbackTitle as text; on success it keeps the logo layout.
		 */
		public void loadRemote(final AppCompatActivity activity, final String url, final String fallbackTitle) {
			logoView.setPadding(imagePaddingPx, imagePaddingPx, imagePaddingPx, imagePaddingPx);
			ImageLoader.getInstance().load(url).into(logoView, new Callback() {
				@Override public void onError(Exception e) {
					applyLogoLayout(activity);
					ActionBar actionBar = activity.getSupportActionBar();
					if (actionBar != null && fallbackTitle != null) {
						actionBar.setTitle(fallbackTitle);
					}
				}
				@Override public void onSuccess() {
					applyDefaultLayout(activity);
				}
			});
		}
	}

    /**
     * Returns null when the activity has no support action bar or the chosen drawable name does
     * not exist, which leaves the normal title in place.
     */
    public static ActionBarLogo setupLogoWithLayout(final AppCompatActivity activity, boolean backEnabled, int layout) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            // Below API 21, a drawable shadow and 8 px of bottom padding are applied to the
            // toolbar.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setBackgroundResource(R.drawable.shadow_toolbar);
                toolbar.setPadding(0, 0, 0, 8);
            }
            toolbar.setTitleTextColor(MallcommApplication.getColorResource(R.color.actionBarTextColor));
        }

        int resourceId = 0;

        String logoKey = "main_logo";
        boolean isMainActivity = (activity instanceof MainActivity);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The drawable name depends on the app id. App 23 uses "nav_bar_logo" on the register,
            // login and forgotten-password screens and "login_logo" elsewhere. App 25 keeps
            // "main_logo" only with the centering layout. App 24 uses "dashboard_logo" with the
            // left layout and "login_logo" otherwise. Any other app keeps "main_logo" only for app
            // 26 in MainActivity, so app 26 in any other activity gets "login_logo".
            if (isAppId23()) {
                if (activity instanceof RegisterActivity
                    || activity instanceof LoginActivity 
                    || activity instanceof ForgottenPasswordActivity) {
                    logoKey = "nav_bar_logo";
                } else {
                    logoKey = "login_logo";
                }
            } else if (isAppId25()) {
                if (layout != R.layout.actionbar_centering_logo) {
                    logoKey = "login_logo";
                }
            } else if (isAppId24()) {
                logoKey = (layout == R.layout.actionbar_left_logo) ? "dashboard_logo" : "login_logo";
            } else if (!isAppId26() || !isMainActivity) {
                logoKey = "login_logo";
            }

            // Known apps replace the default up indicator with the left arrow, tinted with
            // menuIconsColor.
            if (isAnyKnownApp() && backEnabled) {
                Drawable upArrow = activity.getResources().getDrawable(R.drawable.ic_arrow_left);
                upArrow.setColorFilter(MallcommApplication.getColorResource(R.color.menuIconsColor), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            if (backEnabled) {
                setHomeAsUp(activity, backEnabled);
            }

            // The drawable is looked up by name at runtime, so a build without that drawable gets
            // 0 and no custom view is set.
            resourceId = activity.getResources().getIdentifier(logoKey, "drawable", activity.getPackageName());
            if (resourceId > 0) {
                actionBar.setTitle("");
                actionBar.setDisplayShowTitleEnabled(false);
                View logoView = activity.getLayoutInflater().inflate(layout, null);
                ImageView imageView = logoView.findViewById(R.id.image); 
                // In MainActivity the image is left empty, for ActionBarLogo.apply to fill from
                // the remote URL or the fallback.
                if (!isMainActivity) {
                    imageView.setImageResource(resourceId);
                }
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(logoView);
                // The left-aligned layout sets the start inset to zero so the logo touches the
                // edge. The old value is passed to ActionBarLogo so that applyLogoLayout can
                // restore it.
                if (layout == R.layout.actionbar_left_logo && toolbar != null) {
                    // Remember start inset to restore later
                    int oldStartInset = toolbar.getContentInsetStart();
                    toolbar.setContentInsetsRelative(0, toolbar.getContentInsetEnd());
                    return new ActionBarLogo(oldStartInset, imageView, resourceId, isMainActivity, "FORCE_CHECK_LOGO");
                }
                return new ActionBarLogo(0, imageView, resourceId, isMainActivity, "FORCE_CHECK_LOGO");
            }
        }
        return null;
    }
}
