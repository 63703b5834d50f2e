/*
 * Gathers app-wide helpers: opening categories, items and streams; building API request URLs whose
 * query is encrypted; saving login data; registering the device; loading centre branding; and
 * hashing, URL coding and formatting dates and relative times. A category is opened by
 * openCategoryById or openCategoryByIdFrom, which take it from the cache or the server, then pass
 * it to openCategoryAfterPolicy and on to dispatchCategory, which attaches a fragment to the
 * NavigationTarget or starts an activity. State is shared through the "UserPrefs"
 * SharedPreferences (ids, token, accounts, centre data) and through static logo fields that
 * refreshCentreConfig fills and the logo getters read. saveLogin stores the account ids that
 * buildUrl later reads, and it runs the device and centre refreshes that its success depends on.
 */
package com.fenvaza.mallcomm.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Badging.BadgeManager;
import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.DataBaseWithORM.StreamScl;
import com.fenvaza.mallcomm.ItemActivity.DocumentItemFragment;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.CategoryPolicyActivity;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.QrReader.ScanningActivity;
import com.fenvaza.mallcomm.Registration.RegistrationParams;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.api.managers.ManagerBase;
import com.fenvaza.mallcomm.fragments.EmptyFragment;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.SubdashboardFragment;
import com.fenvaza.mallcomm.fragments.WebViewFragment;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.feed.RssFeedFragment;
import com.fenvaza.mallcomm.sso.ExternalLinkOpener;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.model.ContentItem;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.permissions.PermissionHelper;
import com.fenvaza.mallcomm.permissions.PermissionType;
import com.fenvaza.mallcomm.tasks.DocumentTask;
import com.fenvaza.mallcomm.tasks.GetItemTask;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static helpers with instance methods; the instance methods (URL building, login, network
 * check, time-ago text) depend on the apiKey, appVersion and appContext fields set by the
 * constructor.
 */
public class AppHelper {

    /**
     * Selects which environment base URL buildUrl starts from; the "baseURL" option in buildUrl
     * can replace it for a single request.
     */
    public enum Endpoint {
        API,
        SSO;

        /**
         * Reads the URL from the current AppEnvironment on each call, so an environment switch
         * applies to the next URL built; any value other than SSO falls through to the API URL.
         */
        public String getBaseUrl() {
            switch (this) {
                case SSO:
                    return AppEnvironment.getInstance().getEnvironment().getSsoUrl();
                case API:
                default:
                    return AppEnvironment.getInstance().getEnvironment().getApiUrl();
            }
        }
    }

    /**
     * Constant false, so every debug-only log branch in this class is skipped.
     */
    public static boolean isDebug() { return false; }

    // LOGO
    private static volatile String logoUrl;
    /**
     * These volatile branding values are written only by refreshCentreConfig through the private
     * setters below and read by the static getters from any thread; each stays null until a centre
     * config has been loaded.
     */
    private static volatile String dashboardLogoUrl;
    private static volatile String thumbnailLogoUrl;
    private static volatile String navbarLogoUrl;
    private static volatile String buttonIconSet;

    // REQUEST SALT (placeholder values)
    private final static AesCipher requestSigner = new AesCipher(
            PasswordUtils.intsToString(new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0
            })
    );


    // Global Context
    Context appContext = null;
    /**
     * apiKey and appVersion keep their empty defaults if the constructor's lookup throws, and
     * buildUrl then sends the empty values.
     */
    String apiKey = "";
    String appVersion = "";

    // Constructor (Default)
    public AppHelper(){
        // Delegates through the Context constructor, so it ends up in the environment constructor
        // with the current environment.
        this((Context) null);
    }

    // Constructor (With Context)
    public AppHelper(Context context){
        // The context argument is not read; construction uses the application instance and the
        // environment current at call time.
        this(AppEnvironment.getInstance().getEnvironment());
    }

    /**
     * appContext is always the application instance, so an AppHelper can be held without keeping
     * an Activity alive.
     */
    public AppHelper(AppEnvironment.EnvironmentHolder env) {
        appContext = MallcommApplication.getInstance();

        // Any failure here (missing resource, package lookup) is only printed; the object is still
        // built, with empty apiKey or appVersion.
        try {
            // Get API Key and Version from strings file
            apiKey = appContext.getString(R.string.api_key);
            String apiVersion = appContext.getString(R.string.api_version);

            // Read API URL from environment
            String apiUrl = env.getApiUrl();

            // Get Version name from build
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // versionName is sent URL-encoded as the "appversion" parameter in every URL built by
            // buildUrl.
            appVersion = packageInfo.versionName;
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads the id from the ProfileHelper singleton's profile, so a profile object must already
     * exist when this runs; buildUrl, refreshDeviceId and saveLogin all depend on it.
     */
    public static int getProfileId() {
        return ProfileHelper.getInstance().profile.id;
    }

    public static String getThumbnailUrl() {
        // A thumbnail logo containing "http" is used as a full link
        String thumbLink = thumbnailLogoUrl;
        // A null or empty thumbnail falls back to the main logo URL, which may itself be null.
        if (thumbLink != null && thumbLink.length() > 0) {
            if (thumbLink.contains("http")) {
                return thumbLink;
            }

            // Otherwise only the file name of the logo url is replaced
            String logoUrl = getLogoUrl();
            if (logoUrl != null) {
                // lastIndexOf("/") + 1 keeps the trailing slash; a logo with no slash gives index
                // 0, so only the thumbnail name is returned.
                String logoPath = logoUrl.substring(0, logoUrl.lastIndexOf("/") + 1);
                return logoPath + thumbLink;
            }
        }
        return getLogoUrl();
    }

    /**
     * When rp is given, its ids are passed to buildUrl, which still fills any zero id from
     * preferences; without rp the stored ids are used.
     */
    public String buildRegistrationUrl(RegistrationParams rp, String uriPartTemplate, String... options) {
        if (rp != null) {
            Endpoint endpoint = Endpoint.API;
            return buildUrl(endpoint, rp.deviceId, rp.profileId, rp.centreId, rp.localId, rp.roleId, uriPartTemplate, options);
        } else {
            return buildApiUrl(uriPartTemplate, options);
        }
    }

    /**
     * Example: "a/b" becomes "/a/b", while "/a/b" is returned as is; s must be non-null.
     */
    private static String withLeadingSlash(String s) {
        if (s.startsWith("/")) {
            return s;
        }
        return "/" + s;
    }

    /**
     * Same as openCategoryAfterPolicy with no "from" value.
     */
    public static void openCategory(Context context, String act, Category c, NavigationTarget targetFragment) {
        openCategoryAfterPolicy(context, act, c, targetFragment, null);
    }

    /**
     * Applies terms & policies check before able to see content in any section or category.
     */
    public static void openCategoryAfterPolicy(final Context context, final String act, final Category c, final NavigationTarget targetFragment, final String from) {
        // A null category is dropped silently here, before any policy check.
        if (c == null) {
            return;
        }

        // Categories without a policy skip the policy screen and are dispatched immediately.
        if (!c.hasPolicy()) {
            dispatchCategory(context, act, c, targetFragment, from);
            return;
        }

        // With no live MainActivity the policy screen cannot be launched, so the category is not
        // opened at all.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // Request code 200 identifies this policy launch; the listener dispatches the category
            // on every callback, whatever resultCode says.
            CategoryPolicyActivity.launch(mainActivity, c, 200, new CategoryPolicyActivity.ResultListener() {
                @Override
                public void onResult(int requestCode, int resultCode) {
                    dispatchCategory(context, act, c, targetFragment, from);
                }
            });
        }
    }

    /**
     * Actually triggers request to open proper fragment or separate Activity depending on type of section.
     */
    public static void dispatchCategory(Context context, String act, Category c, NavigationTarget targetFragment, String from) {
        // Logs and returns on null, unlike openCategoryAfterPolicy, which returns without logging.
        if(c == null){
            Log.e("Helper", "GoToCategory on null category.");
            return;
        }

        Log.d("Helper", "Open category with type: " + c.getTypeDescriptor().toString() + " (" + c.type + ")");

        // Permission is checked before the type switch, so a category the user may not view shows
        // the no-permission fragment whatever its type.
        if (!c.permissionToView) {
            deliverNoPermission(act, targetFragment);
            return;
        }

        // dispatch by the ordinal of the category type
        switch(c.getTypeDescriptor().ordinal()){
            // The switch works on the ordinal of the type descriptor, so the case numbers depend
            // on the declaration order of that enum; reordering its constants changes which
            // handler each type reaches. Ordinal 3 opens a sub-dashboard, 4 to 8 a feed, and 9 an
            // RSS feed.
            case 3:
                targetFragment.attachTo(SubdashboardFragment.newInstance(c));
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                targetFragment.attachTo(FeedFragment.newInstance(c, act));
                break;
            case 9:
                targetFragment.attachTo(RssFeedFragment.newInstance(c));
                break;
            // Opens the category in the external browser; if that fails, openInBrowser falls back
            // to the in-app detail view.
            case 12:
                openInBrowser(context, c, true, from, targetFragment);
                break;
            // Starts a separate WebViewActivity instead of attaching a fragment to the target.
            case 16:
                WebViewActivity.startWithCategory(context, WebViewHelper.getCategoryUrl(c, from), c.name, c, true, targetFragment);
                break;
            case 19:
                openScanner(c);
                break;
            // Analytics are sent before the external link is opened, so they are recorded even if
            // the link opener fails.
            case 20:
                AnalyticsRequests.sendCategoryAnalytics(context, c.getTypeDescriptor(), c.id);
                ExternalLinkOpener.open(context, c.url);
                break;
            // Every ordinal not listed above is shown in-app as a PDF document or a web view.
            default:
                openDetail(context, c, act, true, from, targetFragment);
                break;
        }
    }

    /**
     * A null date gives 0 instead of throwing.
     */
    public static long toMillis(Date date) {
        return date != null ? date.getTime() : 0;
    }

    /**
     * Integer division truncates: 1999 ms gives 1 second; null gives 0.
     */
    public static long toSeconds(Date date) {
        return date != null ? date.getTime() / 1000 : 0;
    }

    /**
     * Hides keyboard globally across many screens.
     * @param activity - reference to activity
     */
    public static void hideKeyboard(Activity activity) {
        // Any exception is reported rather than thrown, so callers can invoke this during screen
        // changes without guarding.
        try {
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View view = activity.getCurrentFocus();
                    // When nothing has focus a new View is created so that hideSoftInputFromWindow
                    // still has a View whose window token it can take.
                    if (view == null) {
                        view = new View(activity);
                    }
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        }
    }


    /**
     * Is the received Url Api?
     */
    public static boolean isApiUrl(String url){
        // Delegates to AppEnvironment; the debug log below is skipped because isDebug() is false.
        boolean result = AppEnvironment.isApiUrl(url);
        if(isDebug()){
            Log.d("Helper", "isAPIURL: "+(result?"yes":"no")+", " + url);
        }
        return result;
    }

    /**
     * Null, empty and the all-zero timestamp string all count as "no date"; parseDate relies on
     * this to return null for them.
     */
    public static boolean isEmptyDate(String dateStr) {
        return (dateStr == null || dateStr.length() == 0 || "0000-00-00 00:00:00".equals(dateStr));
    }

    /*
     * Returns the MD5 hex digest of the string.
     */
    public static final String md5(final String s) {
        // Returns the input unchanged when MD5 is unavailable, so callers cannot tell a hash from
        // the raw string in that case.
        try {
            // Create the MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes() without a charset uses the platform default, so non-ASCII input hashes
            // according to that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create the Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF removes sign extension; byte 0x0A gives "a", which the loop
                // pads to "0a", so the result is always 32 lowercase hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            MallcommApplication.reportException(e);
        }
        return s;
    }

    /**
     * Shortcut for openCategoryByIdFrom with no "from" value.
     */
    public static void openCategoryById(final Context context, final String act, final int catId, final NavigationTarget targetFragment) {
        openCategoryByIdFrom(context, act, catId, targetFragment, null);
    }

    public static void openCategoryByIdFrom(final Context context, final String act, final int catId, final NavigationTarget targetFragment, String from) {
        try {
            // The cached category from CategoryManager is tried first; only a cache miss makes a
            // network request.
            Category cat = CategoryManager.getInstance().getCategory(catId);
            if (cat == null) {
                // try to get from API call
                openCategoryFromServer(act, catId, targetFragment, from);
            } else {
                // go next in app navigation flow
                openCategoryAfterPolicy(context, act, cat, targetFragment, from);
            }
        } catch (Exception ex) {
            // A failure in the lookup or in opening shows the content-not-found fragment instead
            // of leaving the target empty.
            MallcommApplication.reportException(ex);
            deliverContentNotFound(context, act, targetFragment);
        }
    }

    /**
     * The original context is not captured, so the listener uses the application instance when it
     * continues the flow.
     */
    private static void openCategoryFromServer(final String act, final int catId, final NavigationTarget targetFragment, String from) {
        ApiCalls.CategoryApi.getCategory(catId).startWith(new ResultListener() {
            @Override
            public void onResult(ApiResult result) {
                try {
                    // A success whose results object is null does nothing, so the target gets no
                    // fragment in that case.
                    if (result.isSuccess()) {
                        JSONObject json = result.getResultsObject();
                        if (json != null) {
                            // A response that cannot be turned into a Category is treated as no
                            // permission, the same as an unauthorised result.
                            Category cat = Category.fromJson(json);
                            if (cat != null) {
                                openCategoryAfterPolicy(MallcommApplication.getInstance(), act, cat, targetFragment, from);
                            } else {
                                deliverNoPermission(act, targetFragment);
                            }
                        }
                    } else if (result.isUnauthorised()) {
                        // Network issues give only a toast; other failure kinds fall through with
                        // no feedback.
                        deliverNoPermission(act, targetFragment);
                    } else if (result.isNetworkIssue()) {
                        //  it is a different network error => no internet connection
                        Toast.makeText(MallcommApplication.getInstance(), MallcommApplication.getStringResource(R.string.no_internet_connection_msg), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    MallcommApplication.reportException(ex);
                }
            }
        });
    }

    /**
     * The item is loaded and shown by GetItemTask, not here.
     */
    public static void openItem(String act, int itemId, NavigationTarget targetFragment) {
        GetItemTask.start(itemId, act, targetFragment);
    }

    /**
     * Returns true only when the stream exists locally, it has a first StreamScl record and
     * MainActivity is live; callers can use false to pick another way of opening it.
     */
    public static boolean openStreamInActivity(String act, int streamVersionId, NavigationTarget targetFragment) {
        MallcommApplication appContext = MallcommApplication.getInstance();

        DBStream stream = DBStream.findById(appContext, streamVersionId);
        if (stream != null) {
            StreamScl scl = StreamScl.findFirstForStream(appContext, streamVersionId);
            if (scl != null) {
                // The item is built from the stored stream and the current profile id, with the
                // locally stored StreamScl attached.
                StreamItem si = new StreamItem(stream, false, getProfileId(), "", false);
                si.setStreamScl(scl);

                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    mainActivity.openStreamItem(act, si, targetFragment);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires an active account, since its localId and roleId are read right away; a null account
     * would throw here.
     */
    public static void openNewStream(final Context context, final String act, ContentItem item, NavigationTarget targetFragment) {
        final UserAccount activeAccount = ProfileHelper.getInstance().getActiveAccount();
        final StreamScl scl = new StreamScl(item, activeAccount.localId, activeAccount.roleId);
        final DBStream stream = new DBStream(item);

        // run stream save work on background:
        new Thread() {
            @Override
            public void run() {
                DBStream.save(context, stream);
                StreamScl.addOrUpdate(context, scl);
            }
        }.start();

        // The item is opened at once from the in-memory objects, without waiting for the
        // background save above to finish.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            StreamItem si = new StreamItem(stream, false, getProfileId(), "", false);
            si.setStreamScl(scl);
            // refreshState is called on the new item before it is opened, with Boolean.FALSE and
            // -1 values as the arguments.
            si.refreshState(context, Boolean.FALSE, -1, -1, -1, false);
            mainActivity.openStreamItem(act, si, targetFragment);
        }
    }

    /**
     * Shows an EmptyFragment titled with act and carrying the no-permission message.
     */
    public static void deliverNoPermission(String act, NavigationTarget targetFragment) {
        targetFragment.attachTo(noPermissionContent(act));
    }

    /**
     * Takes the message from the given context, so context must not be null.
     */
    public static void deliverContentNotFound(Context context, String act, NavigationTarget targetFragment) {
        EmptyFragment fragment = new EmptyFragment();
        fragment.setTitle(act);
        fragment.setMessage(context.getString(R.string.content_not_found));
        targetFragment.attachTo(fragment);
    }

    /**
     * Same layout as deliverContentNotFound, but with the no-internet message.
     */
    public static void deliverNoInternet(Context context, String act, NavigationTarget targetFragment) {
        EmptyFragment fragment = new EmptyFragment();
        fragment.setTitle(act);
        fragment.setMessage(context.getString(R.string.no_internet_connection));
        targetFragment.attachTo(fragment);
    }

    /**
     * Returns without doing anything when MainActivity is not live.
     */
    private static void openScanner(Category c) {
        Log.d("Helper", "openScanningActovity");
        Activity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // Without camera permission this call only requests it and returns; the scanner does
            // not start until this method runs again once permission is granted.
            if (!PermissionHelper.hasPermission(MainActivity.getInstance(), PermissionType.CAMERA.getCode())) {
                Log.d("Helper", "try to get permission for CAMERA");
                PermissionHelper.requestPermission(MainActivity.getInstance(), PermissionType.CAMERA.getCode());
                return;
            }

            Log.d("Helper", "start scanning activity");
            Intent intent = new Intent(MallcommApplication.getInstance(), ScanningActivity.class);
            intent.putExtra("categoryid", c.id);
            intent.putExtra("categoryName", c.name);
            intent.putExtra("categoryType", c.type);
            intent.putExtra("alertTitle", c.alertTitle);
            intent.putExtra("alertMessage", c.alertMessage);
            intent.putExtra("categoryOrder", c.orderBy);
            intent.putExtra("runCategoriesAnalytics", true);
            // The category badge is reset to zero on the server count before the scanner starts.
            BadgeManager.getInstance().putServerCount(c.id, 0);
            mainActivity.startActivity(intent);
        }
    }

    /**
     * NEW_TASK lets the browser start as its own task; isOnDashboard controls whether analytics
     * are sent after a launch that succeeds.
     */
    private static void openInBrowser(Context context, Category c, boolean isOnDashboard, String from, NavigationTarget targetFragment) {
        // Open external browser:
        try {
            Activity activity = MainActivity.getInstance();
            if (activity != null) {
                String url = WebViewHelper.getBrowserUrl(c, from, false);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                // Analytics run only after startActivity returns; if the launch throws, no
                // analytics are sent and the catch shows the URL in the app, with a null act.
                if (isOnDashboard) {
                    AnalyticsRequests.sendCategoryAnalytics(activity, c.getTypeDescriptor(), c.id);
                }
            }
        } catch (Exception e) {
            // The url could not be opened externally, show it inside the app instead.
            openDetail(context, c, null, isOnDashboard, from, targetFragment);
        }
    }

    /**
     * Chooses the viewer from the category URL: PDF links go to the document fragment, everything
     * else to a web view of the category URL built with "from".
     */
    private static void openDetail(Context context, Category c, String act, boolean isOnDashboard, String from, NavigationTarget targetFragment) {

        // check for PDF mimetype
        if (DocumentTask.isPdfUrl(c.url)) {
            targetFragment.attachTo(DocumentItemFragment.newInstance(c, act, isOnDashboard));
        } else {
            targetFragment.attachTo(WebViewFragment.newInstance(WebViewHelper.getCategoryUrl(c, from), c, act, isOnDashboard));
        }
    }

    /**
     * Hashes the UTF-8 bytes and Base64-encodes them with NO_WRAP, so the result is a single
     * 44-character line with no newline.
     */
    public static String sha256Base64(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] data = messageDigest.digest(text.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            MallcommApplication.reportException(e);
            // Unlike md5, a failure here is rethrown as an unchecked exception after being
            // reported, instead of returning the input.
            throw new RuntimeException(e);
        }
    }

    private static void setLogoUrl(String url) {
        logoUrl = url;
    }

    /**
     * mutate() comes first so that the color filter does not spread to other drawables sharing the
     * same constant state; the same instance is returned.
     */
    public static Drawable tintDrawable(Drawable d, int color) {
        d.mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    private static void setDashboardLogoUrl(String url) {
        dashboardLogoUrl = url;
    }

    /**
     * Does nothing until a profile id exists; otherwise it registers the Android id with the
     * stored push token and stores the returned device id.
     */
    public static void refreshDeviceId() {
        try {
            MallcommApplication application = MallcommApplication.getInstance();
            SharedPreferences sharedpreferences = application.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

            int profileId = getProfileId();
            // A token that was never saved is sent as an empty string.
            if (profileId > 0) {
                // Register your device with the new token and get & save your device id
                ApiResult result = ApiCalls.registerDevice(getAndroidId(), sharedpreferences.getString("token", "")).await();
                if (result.isSuccess()) {
                    JSONArray resultsArray = result.getResultsArray();
                    // Only the first result entry is read, and only an id above zero replaces the
                    // stored "deviceid".
                    if (resultsArray != null && resultsArray.length() > 0) {
                        JSONObject results = resultsArray.getJSONObject(0);
                        if (results.getInt("id") > 0) {
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt("deviceid", results.getInt("id"));
                            editor.apply();
                        }
                    }
                }
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
    }

    private static void setButtonIconSet(String icons) {
        buttonIconSet = icons;
    }

    private static void setNavbarLogoUrl(String url) {
        navbarLogoUrl = url;
    }

    private static void setThumbnailLogoUrl(String url) {
        thumbnailLogoUrl = url;
    }

    /**Save notification token id received from firebase*/
    public static void saveToken(String refreshedToken) {

        // Skips the work when the new token is null or the same as the stored one, so repeated
        // callbacks with one token register the device once.
        try {
            Context ctx = MallcommApplication.getInstance();
            SharedPreferences sharedpreferences = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

            String token = sharedpreferences.getString("token",""); // token, that was saved previously

            if(refreshedToken == null || token.equals(refreshedToken)) return;

            if (AppHelper.isDebug()) {
                Log.d("FirebaseToken", refreshedToken);
            }
            // Saving Firebase token id to shared preferences
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("token", refreshedToken);
            editor.apply();

            // Registration runs only after the new token is stored, because refreshDeviceId reads
            // the token back from preferences.
            AppHelper.refreshDeviceId();
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
    }

    /**
     * Logs the throwing frame as class (with the package prefix stripped), line and method, then
     * the message when there is one.
     */
    public static void logException(Exception e, StackTraceElement ste) {
        String cls = ste.getClassName();
        String meth = ste.getMethodName();
        int line = ste.getLineNumber();
        Log.d("ZEPHYR", "------------");
        Log.d("ZEPHYR", cls.replace("com.fenvaza.mallcomm.", "") + ":" + line + ":" + meth);

        String msg = e.getMessage();
        if (msg != null) {
            Log.d("ZEPHYR", msg);
        }
    }

    /**
     * Registers only when no positive device id is stored; an existing id is kept.
     */
    public static void ensureDeviceId() {
        MallcommApplication appContext = MallcommApplication.getInstance();
        SharedPreferences sharedpreferences = appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        if (sharedpreferences.getInt("deviceid", 0) <= 0) {
            refreshDeviceId();
        }
    }

    /**
     * Null gives "", not null; if decoding throws, the input is returned unchanged.
     */
    public static String urlDecode(String string) {
        String decoded = string;
        try {
            if (decoded != null) {
                // Lone '%' characters are escaped first, because URLDecoder throws on a '%' that
                // is not followed by two hex digits.
                decoded = URLDecoder.decode(escapePercent(decoded), "UTF-8");
            } else {
                decoded = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decoded;
    }

    // Replace all '%' occurences which do not belong to '%xx' encoding. For example
    // "35% Off" becomes "35%25 Off".
    public static String escapePercent(String string) {
        // The negative lookahead leaves valid escapes such as "%2F" untouched and rewrites any
        // other '%' as "%25".
        return string.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
    }

    /**
     * Null gives ""; a failure returns the input unchanged.
     */
    public static String urlEncode(String string) {
        String encoded = string;
        try {
            if (encoded != null) {
                // URLEncoder uses form encoding, where a space becomes '+'; the replace turns it
                // into "%20", while a literal '+' is already encoded as "%2B" and is not affected.
                encoded = URLEncoder.encode(encoded, "UTF-8").replace("+", "%20");
            } else {
                encoded = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Null until refreshCentreConfig has stored a logo, or when the config had no usable "logo"
     * value.
     */
    public static String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Uses the same resolution as getThumbnailUrl: a value containing "http" is returned as is, a
     * bare file name takes the folder of the main logo, and anything else falls back to the main
     * logo.
     */
    public static String getDashboardLogoUrl() {
        String dLink = dashboardLogoUrl;
        if (dLink != null && dLink.length() > 0) {
            if (dLink.contains("http")) {
                return dLink;
            }
            String logoUrl = getLogoUrl();
            if (logoUrl != null) {
                String logoPath = logoUrl.substring(0, logoUrl.lastIndexOf("/") + 1);
                return logoPath + dLink;
            }
        }
        return getLogoUrl();
    }

    /**
     * Uses the device's default time zone; getUtcDateFormat is the UTC variant used by parseDate.
     */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * A new formatter is built on each call, since SimpleDateFormat is not thread-safe and must
     * not be shared.
     */
    public static DateFormat getUtcDateFormat() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    /**
     * Returns null for empty or zero dates and for text that does not match "yyyy-MM-dd HH:mm:ss";
     * text that matches is read as UTC.
     */
    public static Date parseDate(final String dateText) {
        try {
            if (!isEmptyDate(dateText))
                return getUtcDateFormat().parse(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sent as the device identifier when registering the push token in refreshDeviceId.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(MallcommApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Sent as "gentime" in every built URL; this is whole seconds, not milliseconds.
     */
    private long getUnixTime() {
        // epoch time (seconds from 1970)
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * uriPart must be non-null. Example: with no icon set stored, "btn.png" becomes base +
     * "/img/iphone/btn.png"; an empty string gives "".
     */
    public static String toImageUrl(String uriPart) {
        // Anything that already has a scheme is treated as a complete URL and returned unchanged.
        if (uriPart.contains("://")) {
            return uriPart;
        }

        if (uriPart.length() > 0) {
            String set = getImageSet();
            // overwrite:
            if (uriPart.contains(set)) {
                // When the path already contains the icon set folder, that folder is not added a
                // second time.
                return AppEnvironment.getInstance().getEnvironment().getImageBaseUrl() + withLeadingSlash(uriPart);
            }

            return AppEnvironment.getInstance().getEnvironment().getImageBaseUrl() + withLeadingSlash(set) + withLeadingSlash(uriPart);
        }
        return "";
    }

    /**
     * Falls back to "img/iphone" until a centre config supplies "button_icon_set".
     */
    private static String getImageSet() {
        return (buttonIconSet != null) ? buttonIconSet : "img/iphone";
    }

    /**
     * Unlike the other logo getters, this one has no fallback: only a value containing "http" is
     * returned, and anything else gives null.
     */
    public static String getNavbarLogoUrl() {
        String nav = navbarLogoUrl;
        if (nav != null && nav.length() > 0) {
            if (nav.contains("http")) {
                return nav;
            }

            return null;
        }
        return null;
    }

    /**
     * Builds a new fragment on each call, so each navigation target gets its own instance.
     */
    public static MallcommFragment noPermissionContent(String act) {
        EmptyFragment fragment = new EmptyFragment();
        fragment.setTitle(act);
        fragment.setMessage(MallcommApplication.getStringResource(R.string.no_permission_to_content));
        return fragment;
    }

    /**
     * Checks to see if network connection exists
     *
     * @return true - if it is connected
     */
    public boolean isNetworkAvailable() {
        // Counts a network that is still connecting as available, so a request made right away may
        // still fail.
        boolean connected = false;
        ConnectivityManager connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Chooses and stores the active account, fills the profile, then checks that the required ids
     * exist before registering the device, loading the centre config and telling the managers.
     * Returns false on any exception.
     */
    public Boolean saveLogin(String fbUser, String fbPass, JSONObject log) {
        boolean loggedIn = false;

        // Get preferences handle account values
        SharedPreferences sharedpreferences = appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

        // A localId stored earlier means the user picked an account before; it outranks the
        // approval-based choice below.
        int localId = sharedpreferences.getInt("localid", 0);
        int profileid = getProfileId();

        SharedPreferences.Editor editor = sharedpreferences.edit();
        try {
            // get accounts array string JSON:
            JSONArray accountsJson = JsonHelper.getJsonArray(log, "accounts");

            // collect user account objects from array:
            ArrayList<UserAccount> accounts = UserAccount.fromJsonArray(accountsJson);
            UserAccount activeAccount = null;

            // get default account from those accounts:
            if (accounts.size() > 0) {
                // Starts from the first account; if it is unapproved or blocked, the first account
                // that is approved and not blocked is taken; if none is, the first account stays.
                activeAccount = accounts.get(0);

                // If default account is not approved, then search for approved:
                if (activeAccount.approved == 0 || activeAccount.blocked == 1) {
                    for (UserAccount account : accounts) {
                        if (account.approved == 1 && account.blocked == 0) {
                            activeAccount = account;
                            break;
                        }
                    }
                }

                // If active account is redefined by user, then automatically prefer it instead:
                if (localId > 0) {
                    // A matching stored localId wins even over an unapproved or blocked account.
                    for (UserAccount account : accounts) {
                        if (account.localId == localId) {
                            activeAccount = account;
                            break;
                        }
                    }
                }

                // These keys are what buildUrl and the logged-in checks below read back.
                editor.putInt("localid", activeAccount.localId);
                editor.putInt("centreid", activeAccount.centreId);
                editor.putInt("roleid", activeAccount.roleId);
                editor.putInt("blocked", activeAccount.blocked);
                editor.putInt("email_verified", activeAccount.emailVerified);
                editor.putInt("approved", activeAccount.approved);
                editor.putInt("approved2", activeAccount.approvedStatus);
                editor.putLong("setuptime", activeAccount.setupTime);

                // also save this accounts JSON string for later:
                editor.putString("accounts", accountsJson.toString());
            } else {
                // Remove accounts from shared prefs.
                editor.remove("accounts");
            }

            // Simple check to see if the log JSON is valid with profile
            if (log.has("id") && log.getInt("id") > 0) {
                // The profile is filled only when the JSON carries a positive id; otherwise
                // profileid keeps the value from getProfileId().
                ProfileStore ps = ProfileStore.getInstance();
                ps.setProfileId(profileid = JsonHelper.getIntOr(log, "id", 0));
                ps.setEmail(JsonHelper.getStringOr(log, "email", ""));
                ps.setFirstName(JsonHelper.getStringOr(log, "firstname", ""));
                ps.setLastName(JsonHelper.getStringOr(log, "lastname", ""));
                ps.setPhone(JsonHelper.getStringOr(log, "phone", "").trim());
                ps.setSecurityPhone(JsonHelper.getString(log, "security_phone").trim());
                ps.setPassword(fbPass);
                ProfileHelper.getInstance().setAccounts(activeAccount, accounts);

                // Now, continue initializing profile:
                ProfileHelper.getInstance().initProfile();
            }

            // Commit to preferences:
            editor.commit();

            // Login needs a nonzero profile id, centre, local account and role, plus a stored
            // accounts list; the commit above has to come first because these checks read the
            // values back from preferences.
            loggedIn = profileid != 0;
            loggedIn = loggedIn && sharedpreferences.getInt("centreid", 0) != 0;
            loggedIn = loggedIn && sharedpreferences.getInt("localid", 0) != 0;
            loggedIn = loggedIn && sharedpreferences.getInt("roleid", 0) != 0;
            loggedIn = loggedIn && sharedpreferences.getString("accounts", null) != null;

            // refreshDeviceId and refreshCentreConfig take their results with await(), unlike the
            // listener used in openCategoryFromServer.
            if (loggedIn) {
                refreshDeviceId();
                // get centres data and config
                refreshCentreConfig();

                // A missing device id after registration still fails the login, even though every
                // account value is present.
                loggedIn = loggedIn && sharedpreferences.getInt("deviceid", 0) != 0;
                ProfileStore.getInstance().setLoggedIn(loggedIn);

                // setup local primary account on server
                if (loggedIn) {
                    // Failures that are not network issues are reported, but they do not undo the
                    // login.
                    ApiResult result = ApiCalls.ProfileApi.setPrimaryProfile().await();
                    if (!result.isSuccess() && !result.isNetworkIssue()) {
                        MallcommApplication.reportException(new Error("login, profiles/set_primary"));
                    }

                    // notify managers about logged in user and load whatever data we can load:
                    ProfileHelper ph = ProfileHelper.getInstance();
                    int userId = ph.profile.id; // profile (user) id
                    int accountId = ph.activeAccount.localId; // active account id
                    BadgeManager.getInstance().onLogin(userId, accountId);

                    // Managers are refreshed only after the BadgeManager has the user and account
                    // ids.
                    ManagerBase.refreshAll();

                    // check policy:
                    PolicyHelper.checkPolicies();
                }
            }
        } catch (JSONException e) {
            // JSON errors and any other exception end in the same way: reported, with false
            // returned.
            MallcommApplication.reportException(e);
            loggedIn = false;
        } catch (Exception e) {
            MallcommApplication.reportException(e);
            loggedIn = false;
        }
        return loggedIn;
    }

    /**
     * Zero ids make buildUrl fill each value from preferences or the profile.
     */
    public String buildEndpointUrl(Endpoint endpoint, String uriPartTemplate, String... options) {
        return buildUrl(endpoint, 0, 0, 0, 0, 0, uriPartTemplate, options);
    }

    /**
     * Order for each id: a nonzero argument, then the stored preference, then (centre only) the
     * app resource; a nonzero "centreid" or "localid" option wins over all of these. Returns "" if
     * building fails before the URL is assembled.
     */
    public String buildUrl(Endpoint endpoint, int deviceId, int userId, int _centreId, int _localId, int _roleId, String uriPartTemplate, String... options) {
        String cipher = "";
        String url = "";
        SharedPreferences sharedpreferences = appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

        // deviceid stays 0 in the query when nothing is stored yet, for example before
        // registration.
        if (deviceId == 0) deviceId = sharedpreferences.getInt("deviceid", 0);

        if (userId == 0) userId = getProfileId();

        // roleId can only come from the argument or preferences; no option overrides it.
        int centreId = _centreId != 0 ? _centreId : sharedpreferences.getInt("centreid", 0);
        int localId = _localId != 0 ? _localId : sharedpreferences.getInt("localid", 0);
        int roleId = _roleId != 0 ? _roleId : sharedpreferences.getInt("roleid", 0);

        // The centre resource is used only when neither the argument nor preferences give a
        // centre.
        if (centreId == 0) centreId = MallcommApplication.getIntegerResource(R.integer.centreid);

        try {
            // One leading slash is removed because a slash is added between base URL and path
            // below; "/items/list" becomes "items/list".
            if (uriPartTemplate.length() > 0 && uriPartTemplate.substring(0, 1).equals("/")) {
                uriPartTemplate = uriPartTemplate.replaceFirst("/", "");
            }


            // The endpoint's base URL is the default; a "baseURL" option may replace it in the
            // loop below.
            String baseUrl = endpoint.getBaseUrl();

            if (options != null && options.length > 0) {
                // check if the baseUrl exists
                for (int i=0; i<options.length; i++) {
                    // Options are "key=value" strings; "baseURL", "centreid" and "localid" change
                    // how the URL is built, and any malformed value is ignored.
                    if (options[i].startsWith("baseURL")) {
                        try {
                            // split("=") must yield exactly two parts, so a value that itself
                            // contains '=' (such as a query string) is ignored and the default
                            // base URL is kept.
                            String[] splt = options[i].split("=");
                            if (splt != null && splt.length == 2 && splt[1] != null && splt[1].length() > 0) {
                                // set the baseurl
                                baseUrl = splt[1];
                                if (baseUrl.substring(baseUrl.length() - 1, baseUrl.length()).equals("/")) {
                                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    } else if (options[i].startsWith("centreid")) {
                        try {
                            String[] splt = options[i].split("=");
                            if (splt != null && splt.length == 2 && splt[1] != null && splt[1].length() > 0) {
                                // A value that is not a number throws, and the catch prints it and
                                // keeps the earlier centre id; zero is ignored in the same way.
                                int intval = Integer.valueOf(splt[1]);
                                if (intval != 0) {
                                    centreId = intval;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (options[i].startsWith("localid")) {
                        try {
                            String[] splt = options[i].split("=");
                            if (splt != null && splt.length == 2 && splt[1] != null && splt[1].length() > 0) {
                                int intval = Integer.valueOf(splt[1]);
                                if (intval != 0) {
                                    localId = intval;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Fixed parameters come first, in this order; extra options are appended after
            // "osversion", each with its own leading '&'.
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("api_key=").append(apiKey).append("&");
            urlBuilder.append("appversion=").append(urlEncode(appVersion)).append("&");
            urlBuilder.append("appid=").append(appContext.getResources().getInteger(R.integer.appid)).append("&");
            urlBuilder.append("gentime=").append(getUnixTime()).append("&");
            urlBuilder.append("lang=").append(urlEncode(MallcommApplication.getStringResource(R.string.api_language_code))).append("&");
            urlBuilder.append("deviceid=").append(deviceId).append("&");
            urlBuilder.append("profileid=").append(userId).append("&");
            urlBuilder.append("centreid=").append(centreId).append("&");
            urlBuilder.append("localid=").append(localId).append("&");
            urlBuilder.append("roleid=").append(roleId).append("&");
            urlBuilder.append("release=").append("4.1.24a").append("&");
            urlBuilder.append("android_release=").append(1).append("&");
            urlBuilder.append("osversion=").append("android_").append(Build.VERSION.SDK_INT);

            if (options != null && options.length > 0) {
                // Every option except "centreid" is appended as a parameter, including "baseURL"
                // and "localid", so those keys reach the server as well.
                for (String additionalOption : options) {
                    // centreid options are not sent through as parameters
                    if (!additionalOption.startsWith("centreid")) {
                        try {
                            int delimiter = additionalOption.indexOf('=');

                            // An option with no '=' or with '=' first (delimiter 0 or -1) is
                            // skipped; otherwise only the value is URL-encoded, and the key is
                            // passed as given.
                            if (delimiter > 0){
                                String key = additionalOption.substring(0, delimiter);
                                String value = urlEncode(additionalOption.substring(delimiter + 1));
                                urlBuilder.append("&").append(key).append("=").append(value);
                            }
                        } catch (Exception e) {
                            MallcommApplication.reportException(e);
                        }
                    }
                }
            }

            // "padding=1" is always the last parameter, after all options.
            urlBuilder.append("&padding=1");

            String params = urlBuilder.toString();
            if (isDebug()) {
                Log.d("Helper", "BUILD: "+params);
            }
            // The signer is shared by every AppHelper instance, so the salt reset and the
            // encryption run under its lock; without it, two threads could encrypt with each
            // other's salt.
            synchronized (requestSigner) {
                requestSigner.resetSalt();
                cipher = requestSigner.encrypt(params);
            }

            // Only the encrypted blob is sent, as the single "data" parameter: base + "/" + path +
            // "?data=" + encoded cipher.
            url = baseUrl + "/" + uriPartTemplate + "?data=" + urlEncode(cipher);
        } catch (Exception e) {
            // On failure url keeps its empty initial value, and that empty string is what gets
            // logged and returned.
            MallcommApplication.reportException(e);
        }

        if (AppHelper.isDebug()) {
            Log.d("Helper", "BUILD: " + url);
        }
        // Every built URL, including an empty one, is passed to DeveloperMode.
        DeveloperMode.getInstance().logApiCall(url);

        return url;
    }

    /**
     * Same as buildApiUrl.
     */
    public String buildDefaultUrl(String uriPartTemplate, String... options) {
        return buildApiUrl(uriPartTemplate, options);
    }

    /**
     * Uses the API endpoint with all ids taken from preferences and the profile.
     */
    public String buildApiUrl(String uriPartTemplate, String... options) {
        return buildEndpointUrl(Endpoint.API, uriPartTemplate, options);
    }

    /**
     * Each unit step below replaces the previous text when it is smaller, so the finest unit that
     * fits wins. Example: a timestamp 90000 s old gives 0 years, then 1 day; hours (25) and
     * minutes (1500) do not fit, so the result is "1" plus the singular day string.
     */
    public String timeAgo(long timestamp) {
        String resultString = "";
        boolean isPolish = Locale.getDefault().getLanguage().equals("pl");
        // timestamp is in seconds since the epoch, matching toSeconds and getUnixTime.
        long result = (System.currentTimeMillis()/1000 - timestamp); // in seconds
        // Years
        resultString = appContext.getResources().getString(R.string.time_just_now);
        // A year is counted as a fixed 365 days; leap days are ignored.
        int i = (int)(result/(60*60*24*365));
        if (!isPolish) {
            if (i > 1) {
                resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_years);
            } else if (i == 1) {
                resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_year);
            }
        } else {
            if (i == 1) {
                resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_year);
            } else {
                int remDiv10 = i % 10;
                // Polish plural rule: counts ending in 2 to 4, other than 12 to 14, use the first
                // plural form; all others use the "_2" form. Example: 22 uses time_years and 25
                // uses time_years_2.
                if ((i >= 10 && i <= 20) || !(remDiv10 >= 2 && remDiv10 <= 4)) {
                    resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_years_2);
                } else {
                    resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_years);
                }
            }
        }

        // Days params
        i = (int)(result/(60*60*24));
        // Whenever the year count is 0 the day count is below 365, so this step replaces whatever
        // year text was built above.
        if (i < 365) {
            resultString = String.valueOf(i) + " ";
            if (i != 1) {
                resultString += appContext.getResources().getString(R.string.time_days);
            } else {
                resultString += appContext.getResources().getString(R.string.time_day);
            }
        }

        // Hours params
        i = (int)(result/(60*60));
        // Hour text is built only within the first day, with the same Polish plural rule as for
        // years.
        if (i < 24) {
            resultString = String.valueOf(i) + " ";

            if (!isPolish) {
                if (i != 1) {
                    resultString += appContext.getResources().getString(R.string.time_hours);
                } else {
                    resultString += appContext.getResources().getString(R.string.time_hour);
                }
            } else {
                if (i == 1) {
                    resultString += appContext.getResources().getString(R.string.time_hour);
                } else {
                    int remDiv10 = i % 10;
                    if ((i >= 10 && i <= 20) || !(remDiv10 >= 2 && remDiv10 <= 4)) {
                        resultString += appContext.getResources().getString(R.string.time_hours_2);
                    } else {
                        resultString += appContext.getResources().getString(R.string.time_hours);
                    }
                }
            }
        }

        // Minutes params
        i = (int)(result/60);
        // Minute text is built only within the first hour; the Polish branch also logs the form it
        // picked.
        if (i < 60) {
            resultString = String.valueOf(i) + " ";

            if (!isPolish) {
                if (i != 1) {
                    resultString += appContext.getResources().getString(R.string.time_minutes);
                } else {
                    resultString += appContext.getResources().getString(R.string.time_minute);
                }
            } else {
                if (i == 1) {
                    Log.d("Helper", "for 1: " + appContext.getResources().getString(R.string.time_minute));
                    resultString += appContext.getResources().getString(R.string.time_minute);
                } else {
                    int remDiv10 = i % 10;
                    if ((i >= 10 && i <= 20) || !(remDiv10 >= 2 && remDiv10 <= 4)) {
                        Log.d("Helper", "for >=5: " + appContext.getResources().getString(R.string.time_minutes_2));
                        resultString += appContext.getResources().getString(R.string.time_minutes_2);
                    } else {
                        Log.d("Helper", "for 2/3/4: " + appContext.getResources().getString(R.string.time_minutes));
                        resultString += appContext.getResources().getString(R.string.time_minutes);
                    }
                }
            }
        }

        // Seconds params
        i = (int)result;
        // Below 60 seconds the count is shown in seconds, so time_just_now is replaced in that
        // range as well.
        if (!isPolish) {
            if (i < 60) {
                resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_seconds);
            }
        } else {
            if (i < 60) {
                int remDiv10 = i % 10;
                if ((i >= 10 && i <= 20) || !(remDiv10 >= 2 && remDiv10 <= 4)) {
                    resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_seconds_2);
                } else {
                    resultString = String.valueOf(i) + " " + appContext.getResources().getString(R.string.time_seconds);
                }
            }
        }

        // Add "temu" at the end in polish
        if (isPolish) {
            // Only Polish adds the separate "ago" string; other languages carry it in the unit
            // strings or leave it out.
            resultString += " " + appContext.getResources().getString(R.string.ago);
        }

        return resultString;
    }



    /**
     * Returns true only when the response has a "config" object; in that case the logo fields are
     * refreshed and the full results are stored as "centre_data".
     */
    public boolean refreshCentreConfig() {
        try {
            ApiResult result = ApiCalls.CentreApi.getCentres().await();
            if (result.isSuccess()) {
                JSONObject results = result.getResultsObject();
                if (results != null) {
                    if (results.has("config")) {
                        JSONObject config = results.getJSONObject("config");

                        try {
                            // "logo" is read without a has() check, so a missing key throws and
                            // the catch clears the logo to null.
                            setLogoUrl(config.getString("logo"));
                        } catch (Exception e) {
                            setLogoUrl(null);
                        }
                        try {
                            // Each optional key is handled on its own: an absent or unreadable
                            // value sets just that field to null, and the rest still load.
                            if (config.has("dashboard_logo")) {
                                setDashboardLogoUrl(config.getString("dashboard_logo"));
                            } else {
                                setDashboardLogoUrl(null);
                            }
                        } catch (Exception e) {
                            setDashboardLogoUrl(null);
                        }

                        try {
                            if (config.has("navbar_logo")) {
                                setNavbarLogoUrl(config.getString("navbar_logo"));
                            } else {
                                setNavbarLogoUrl(null);
                            }
                        } catch (Exception e) {
                            setNavbarLogoUrl(null);
                        }

                        try {
                            if (config.has("thumbnail_logo")) {
                                setThumbnailLogoUrl(config.getString("thumbnail_logo"));
                            } else {
                                setThumbnailLogoUrl(null);
                            }
                        } catch (Exception e) {
                            setThumbnailLogoUrl(null);
                        }
                        try {
                            if (config.has("button_icon_set")) {
                                setButtonIconSet(config.getString("button_icon_set"));
                            } else {
                                setButtonIconSet(null);
                            }
                        } catch (Exception e) {
                            setButtonIconSet(null);
                        }

                        SharedPreferences sharedpreferences = appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // The whole results object is stored, not just config, and commit writes
                        // it before true is returned.
                        editor.putString("centre_data", results.toString());
                        editor.commit();

                        return true;
                    }
                }
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
        return false;
    }
}
