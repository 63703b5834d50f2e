/*
 * Fetches the bottom bar configuration in the background and holds the latest one in a singleton.
 * Each task starts from the config in memory, or else from a per-profile JSON file cache, and
 * sends its timestamp to the API. A parsed response is written back to the cache and adopted when
 * it differs. A default is used when nothing usable remains. The held config is read and written
 * only through the synchronized getter and setter, and reset clears it so the next task reloads it
 * from the cache.
 */
package com.fenvaza.mallcomm.api.managers;

import com.fenvaza.mallcomm.Helpers.JsonFileCache;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.data.model.menu.BottomBarConfig;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.Request;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.result.ResultTask;

import org.json.JSONObject;

public class BottomBarViewManager extends ManagerBase {

    // region Static Members

    private static boolean sLoggingEnabled = false;

    private static void logDebug(String message) {
        if (sLoggingEnabled)
            Logger.debug("BottomBarViewManager", message);
    }

    // endregion Static Members


    // region Instance Members

    private BottomBarConfig mBottomBar;

    /**
     * Synchronized together with getBottomBar, so the background request and other callers see the
     * same reference.
     */
    private synchronized void setBottomBar(BottomBarConfig bottomBar) {
        mBottomBar = bottomBar;
    }


    // endregion Instance Members


    // region Singleton

    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialisation makes that thread-safe without locking.
         */
        private static final BottomBarViewManager sInstance = new BottomBarViewManager();
    }

    public static BottomBarViewManager getInstance() {
        return InstanceHolder.sInstance;
    }

    // endregion Singleton


    // region Public interface

    @Override
    public ResultTask createTask(ResultListener listener) {
        logDebug("fetch");
        ResultTask task = new ResultTask(
                new Request() {
                    @Override
                    public ApiResult execute() {
                        logDebug("build response");
                        // Null on the first run and after reset; a task running at the same time
                        // may set it between this read and the setters below.
                        BottomBarConfig bottomBar = getBottomBar();
                        if (bottomBar == null) {
                            logDebug("bottom bar is null, try to load from cache");
                            JSONObject cachedConfig =
                                    JsonFileCache.readJson(JsonFileCache.JsonCacheFile.BOTTOM_BAR_CONFIG, ProfileHelper.getInstance().getProfileKey());
                            if (cachedConfig != null) {
                                bottomBar = BottomBarConfig.parse(ApiResult.fromJson(cachedConfig).getResultsObject());
                                setBottomBar(bottomBar);
                            }
                        }

                        // With no held or cached config, 0 is sent as the timestamp.
                        long timestamp = bottomBar != null ? bottomBar.getTimestamp() : 0L;

                        logDebug("call API with timestamp = " + timestamp);

                        // Blocks this background thread until the API call completes.
                        ApiResult response = ApiCalls.AppConfigApi.getBottomBarConfig(timestamp).await();

                        if (response.isSuccess()) {
                            logDebug("response.isSuccess() == true");
                            BottomBarConfig menu = BottomBarConfig.parse(response.getResultsObject());
                            if (menu != null) {
                                logDebug("Save to cache");
                                // Cached even when the parsed config equals the held one, so the
                                // cache tracks the latest response for this profile.
                                JsonFileCache.writeJson(JsonFileCache.JsonCacheFile.BOTTOM_BAR_CONFIG, response.getJson(), ProfileHelper.getInstance().getProfileKey());
                                // When equal, the older instance is kept and the setter is not
                                // called.
                                if (!menu.equals(bottomBar)) {
                                    logDebug("BottomBarConfig changed");
                                    bottomBar = menu;
                                    setBottomBar(bottomBar);
                                }
                            }
                        }
                        // Covers a failed call with no cache, an unparsable response, or an empty
                        // config, so the listener always receives a non-empty config.
                        if (bottomBar == null || bottomBar.size() == 0) {
                            bottomBar = BottomBarConfig.createDefault();
                            setBottomBar(bottomBar);
                        }
                        // Called on every run, including on an instance that was already prepared
                        // by an earlier run.
                        bottomBar.prepare();

                        // The config is attached even when the response failed, so callers must
                        // read the data, not only isSuccess.
                        response.withData(bottomBar);

                        return response;
                    }
                }
        );

        task.startInBackground(listener);

        return task;
    }

    public synchronized BottomBarConfig getBottomBar() {
        return mBottomBar;
    }

    /**
     * The next task then goes back to the file cache before calling the API.
     */
    public void reset() {
        setBottomBar(null);
    }

    // endregion Public interface
}
