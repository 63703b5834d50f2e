/*
 * Builds the app's set of server calls: each public method wraps an endpoint path and its query
 * parameters in a Request and hands it to a ResultTask, grouped into nested classes by area.
 * buildRequest puts all the work inside a lambda, so the URL is built and fetched through
 * JsonHelper.fetchResult only when the Request is run, not when the method is called.
 * buildParsedRequest adds a step in which a ResponseParser turns a successful ApiResult into a
 * typed object attached with withData. The calls share no state, and every run creates a fresh
 * AppHelper.
 */
package com.fenvaza.mallcomm.api;

import android.os.Build;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.api.model.entities.WhitelabelConfig;
import com.fenvaza.mallcomm.api.model.entities.push.PushNotification;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.Request;
import com.fenvaza.mallcomm.result.ResultTask;
import com.fenvaza.mallcomm.selection.CategoryResult;
import com.fenvaza.mallcomm.selection.CentreStores;
import com.fenvaza.mallcomm.sso.SsoCheckResult;

import java.util.Arrays;

public class ApiCalls {
    public static ResultTask alerts() {
        return new ResultTask(buildRequest(true, "alerts"));
    }

    public static ResultTask analyticsAlert(int alertId, String action) {
        return new ResultTask(buildRequest(false, "analytics/alerts", "alertid=" + alertId, "action=" + action));
    }

    public static ResultTask magicLink(String magicLinkId, String auth) {
        return new ResultTask(buildRequest(true, "magic_links", "id=" + magicLinkId, "token=" + auth));
    }

    public static ResultTask registerDevice(String deviceId, String token) {
        return new ResultTask(buildRequest(false, "devices/set/", "uid=" + deviceId, "token=" + token, "make=" + Build.MANUFACTURER, "model=" + Build.MODEL, "os=android", "version=" + Build.VERSION.SDK_INT));
    }

    /**
     * The boolean goes to fetchResult unchanged. The parameters are "name=value" strings that are
     * joined as given, and any encoding is left to buildDefaultUrl.
     */
    private static Request buildRequest(final boolean useFullUrl, final String path, final String... urlParams) {
        return () -> JsonHelper.fetchResult(new AppHelper().buildDefaultUrl(path, urlParams), useFullUrl);
    }

    /**
     * The parser runs on the fetching thread and only when isSuccess() is true. A failed result
     * comes back as fetched with no data attached, so callers must check success before reading
     * data.
     */
    private static Request buildParsedRequest(final ResponseParser responseParser, final boolean useFullUrl, final String path, final String... urlParams) {
        return () -> {
            ApiResult apiResult = JsonHelper.fetchResult(new AppHelper().buildDefaultUrl(path, urlParams), useFullUrl);
            if (apiResult.isSuccess())
                apiResult.withData(responseParser.parse(apiResult));
            return apiResult;
        };
    }

    /**
     * Maps a successful ApiResult to the object that buildParsedRequest stores as its data.
     */
    interface ResponseParser {
        Object parse(ApiResult apiResult);
    }

    public static class AppConfigApi {
        public static ResultTask getBottomBarConfig(long timestamp) {
            return new ResultTask(buildRequest(true, "app_config/bottom_bar/get", "timestamp=" + timestamp));
        }

        public static ResultTask getDashboardConfig(long timestamp) {
            return new ResultTask(buildRequest(true, "app_config/dashboard/get/", "timestamp=" + timestamp));
        }

        public static ResultTask getMoreMenuConfig(long timestamp) {
            return new ResultTask(buildRequest(true, "app_config/more_menu/get", "timestamp=" + timestamp));
        }

        public static ResultTask getMyProfileConfig() {
            return new ResultTask(buildRequest(true, "app_config/my_profile/get"));
        }

        public static ResultTask getWhitelabelConfig(String... keys) {
            // Arrays.toString turns keys logo and colour into "[logo, colour]", and stripping
            // brackets and spaces leaves "logo,colour". Spaces inside a key are removed too, no
            // keys give an empty list, and a null array becomes "null".
            String joinedKeys = Arrays.toString(keys);
            joinedKeys = joinedKeys.replace("[", "").replace("]", "").replace(" ", "");
            return new ResultTask(buildParsedRequest(apiResult -> new WhitelabelConfig(apiResult), true, "app_config/whitelabel", "keys=" + joinedKeys));
        }
    }

    public static class AvatarApi {
        public static ResultTask getAvatar(long timestamp) {
            return new ResultTask(buildRequest(true, "profile/avatar/get", "avatar_timestamp=" + timestamp));
        }
    }

    public static class CategoryApi {
        public static ResultTask getCategories() {
            return new ResultTask(buildRequest(true, "categories/get"));
        }

        public static ResultTask getCategory(int categoryId) {
            return new ResultTask(buildRequest(true, "categories/get_single", "categoryid=" + categoryId));
        }

        public static ResultTask getQuickShareCategories() {
            return new ResultTask(buildParsedRequest(apiResult -> new CategoryResult(apiResult), true, "categories/quickshare"));
        }
    }

    public static class CentreApi {
        public static ResultTask getCentres() {
            return new ResultTask(buildRequest(true, "centres/get"));
        }

        public static ResultTask getRegistrationAlerts() {
            return new ResultTask(buildRequest(true, "centres/registration_alerts"));
        }

        public static ResultTask getRegistrationTerms(int centreId) {
            return new ResultTask(buildRequest(true, "centres/registration_terms", "centreid=" + centreId));
        }
    }

    public static class ContentApi {
        public static ResultTask getContent(int contentId) {
            // The same id is sent as both itemid and streamid.
            return new ResultTask(buildRequest(true, "/content/get_single/", "itemid=" + contentId, "streamid=" + contentId));
        }

        public static ResultTask getNotificationContent(int page) {
            // The limit grows with the page rather than giving an offset. Page 1 asks for 10 items
            // and page 3 for 30, so each call fetches all earlier pages again, and page 0 gives
            // limit=0.
            return new ResultTask(buildRequest(true, "content/get/", "android_notification=1", "deleted=0", "limit=" + (page * 10)));
        }

        public static ResultTask searchContent(String query) {
            return new ResultTask(buildRequest(false, "content/search", "search_term=" + query));
        }
    }

    public static class NotificationApi {
        public static ResultTask getSchedule() {
            // The parser schedules every notification in the results array as a side effect and
            // stores what scheduleAll returns as the data.
            return new ResultTask(buildParsedRequest(apiResult -> PushNotification.scheduleAll(apiResult.getResultsArray()), true, "notifications/schedule"));
        }
    }

    public static class OrganisationApi {
        public static ResultTask getOrganisation(int centreId) {
            // Written as an anonymous class, but it acts like the lambda parsers above and wraps
            // the result in CentreStores.
            return new ResultTask(buildParsedRequest(new ResponseParser() {
                @Override
                public Object parse(ApiResult apiResult) {
                    return new CentreStores(apiResult);
                }
            }, true, "/organisations/get/", "centreid=" + centreId));
        }
    }

    public static class PolicyApi {
        public static ResultTask acceptCategoryPolicy(int categoryId, int policyId) {
            return new ResultTask(buildRequest(false, "policies/accept_category_policy", "categoryid=" + categoryId, "policyid=" + policyId));
        }

        public static ResultTask getCategoryPolicy(int categoryId, int policyId) {
            return new ResultTask(buildRequest(true, "policies/get_category_policy", "categoryid=" + categoryId, "policyid=" + policyId));
        }
    }

    public static class ProfileApi {
        public static ResultTask authenticate(String email, String password) {
            // In this call the password is sent only as the two digests from AppHelper, md5 and
            // sha256Base64, together with the device id from getAndroidId.
            return new ResultTask(buildRequest(false, "profiles/authenticate", "email=" + email, "password=" + AppHelper.md5(password), "password_sha=" + AppHelper.sha256Base64(password), "uid=" + AppHelper.getAndroidId()));
        }

        public static ResultTask authenticateSso(String email, String ssoToken) {
            return new ResultTask(buildRequest(false, "profiles/authenticate_sso", "email=" + email, "token=" + ssoToken, "uid=" + AppHelper.getAndroidId()));
        }

        public static ResultTask checkSsoEmail(String email) {
            // Unlike the other profile calls this one parses its response into SsoCheckResult, so
            // callers get a typed result on success.
            return new ResultTask(buildParsedRequest(apiResult -> new SsoCheckResult(apiResult), false, "profiles/sso_check_email", "email=" + email, "uid=" + AppHelper.getAndroidId()));
        }

        public static ResultTask getProfile() {
            return new ResultTask(buildRequest(true, "profiles/get", "uid=" + AppHelper.getAndroidId()));
        }

        public static ResultTask setPrimaryProfile() {
            return new ResultTask(buildRequest(true, "profiles/set_primary"));
        }
    }
}
