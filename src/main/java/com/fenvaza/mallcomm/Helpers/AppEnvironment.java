package com.fenvaza.mallcomm.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import java.io.File;

/**
 * The server environment (region) the app talks to: its API, SSO, image and plugins base URLs,
 * the region picker and the developer unlock.
 *
 * Which base URL wins: DeveloperMode's stored URLs while it is on; else the system property
 * {@link #SERVER_URL_PROPERTY}, when set, for the API, SSO, image and plugins bases (so a run or a test
 * points the app at a server on this machine); else the region's resources.
 */
public class AppEnvironment {

    /** System property that, when set, is the API, SSO, image and plugins base URL of every region. */
    public static final String SERVER_URL_PROPERTY = "mallcomm.api.url";

    private static final String PREFERENCES_NAME = "AppEnvironment";
    private static final String ENVIRONMENT_KEY = "AppEnvironment.Current";

    /** Region names as links and settings carry them. */
    public enum Region {
        EU, UK, US;

        /** Throws IllegalArgumentException for a name that is no region. */
        public static Region fromString(String name) {
            return valueOf(name.trim().toUpperCase());
        }

        public EnvironmentHolder toEnvironment() {
            return EnvironmentHolder.valueOf(name());
        }
    }

    /**
     * One server environment. The constants are the only instances, so environments compare by
     * identity.
     */
    public enum EnvironmentHolder {
        EU(R.string.url_eu_api, R.string.url_eu_sso, R.string.url_eu_images, R.string.url_eu_plugins),
        UK(R.string.url_uk_api, R.string.url_uk_sso, R.string.url_uk_images, R.string.url_uk_plugins),
        US(R.string.url_us_api, R.string.url_us_sso, R.string.url_us_images, R.string.url_us_plugins);

        private final int apiUrlRes;
        private final int ssoUrlRes;
        private final int imageBaseUrlRes;
        private final int pluginsUrlRes;

        EnvironmentHolder(int apiUrlRes, int ssoUrlRes, int imageBaseUrlRes, int pluginsUrlRes) {
            this.apiUrlRes = apiUrlRes;
            this.ssoUrlRes = ssoUrlRes;
            this.imageBaseUrlRes = imageBaseUrlRes;
            this.pluginsUrlRes = pluginsUrlRes;
        }

        public String getApiUrl() {
            if (DeveloperMode.getInstance().isEnabled()) {
                return DeveloperMode.getInstance().getApiUrl();
            }
            return serverUrlOr(apiUrlRes);
        }

        public String getSsoUrl() {
            return serverUrlOr(ssoUrlRes);
        }

        public String getImageBaseUrl() {
            return serverUrlOr(imageBaseUrlRes);
        }

        public String getPluginsUrl() {
            if (DeveloperMode.getInstance().isEnabled()) {
                return DeveloperMode.getInstance().getPluginsUrl();
            }
            return serverUrlOr(pluginsUrlRes);
        }

        /** The API base URL joined with the path, with no query. */
        public String buildUrl(String path) {
            return getApiUrl() + "/" + path;
        }

        // region developer unlock

        public boolean isUnlockAvailable() {
            return MallcommApplication.getBooleanResource(R.bool.dev_mode_unlock_available);
        }

        public boolean isDevUnlocked() {
            return DeveloperMode.getInstance().isEnabled();
        }

        public void unlockDevMode() {
            DeveloperMode.getInstance().enable();
        }

        public void lockDevMode() {
            DeveloperMode.getInstance().disable();
        }

        // endregion

        private static String serverUrlOr(int resId) {
            String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
            if (serverUrl != null && serverUrl.length() > 0) {
                return serverUrl;
            }
            return MallcommApplication.getStringResource(resId);
        }
    }

    /** Told which region the user picked. */
    public interface RegionListener {
        void onRegionPicked(Region region);
    }

    private static AppEnvironment instance;

    private EnvironmentHolder environment;

    private AppEnvironment() {
        String stored = getPreferences().getString(ENVIRONMENT_KEY, EnvironmentHolder.UK.name());
        try {
            environment = EnvironmentHolder.valueOf(stored);
        } catch (IllegalArgumentException ex) {
            environment = EnvironmentHolder.UK;
        }
    }

    public static synchronized AppEnvironment getInstance() {
        if (instance == null) {
            instance = new AppEnvironment();
        }
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return MallcommApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public EnvironmentHolder getEnvironment() {
        return environment;
    }

    /** Switches the environment and keeps the choice for the next start. */
    public void setEnvironment(EnvironmentHolder environment) {
        this.environment = environment;
        getPreferences().edit().putString(ENVIRONMENT_KEY, environment.name()).commit();
    }

    /** Base folder of the document cache. */
    public File getDirectory() {
        return new File(MallcommApplication.getAppContext().getCacheDir(), "documents");
    }

    /** True when the URL is on the API server of any environment. */
    public static boolean isApiUrl(String url) {
        if (url == null) {
            return false;
        }
        for (EnvironmentHolder holder : EnvironmentHolder.values()) {
            if (url.startsWith(holder.getApiUrl())) {
                return true;
            }
        }
        return false;
    }

    // region region picker

    public static boolean isRegionSwitchEnabled() {
        return MallcommApplication.getBooleanResource(R.bool.region_switch_enabled);
    }

    /** Shows the current region (and developer mode, when on) on the region button. */
    public static void updateRegionButton(View button) {
        if (!(button instanceof TextView)) {
            return;
        }
        button.setVisibility(isRegionSwitchEnabled() ? View.VISIBLE : View.GONE);
        String text = MallcommApplication.getStringResource(R.string.region_button_text)
                .replace("?1", getInstance().getEnvironment().name());
        if (getInstance().getEnvironment().isDevUnlocked()) {
            text += " " + MallcommApplication.getStringResource(R.string.region_button_dev_suffix);
        }
        ((TextView) button).setText(text);
    }

    /** Lists the regions; the one picked becomes the environment, then the listener is told. */
    public static void showRegionPicker(Context context, RegionListener listener) {
        final Region[] regions = Region.values();
        String[] names = new String[regions.length];
        int checked = 0;
        for (int i = 0; i < regions.length; i++) {
            names[i] = regions[i].name();
            if (regions[i].toEnvironment() == getInstance().getEnvironment()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.region_picker_title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    getInstance().setEnvironment(regions[which].toEnvironment());
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onRegionPicked(regions[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // endregion
}
