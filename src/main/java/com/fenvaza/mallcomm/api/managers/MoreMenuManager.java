/*
 * Provides the more-menu configuration, held in memory and in a per-profile JSON file cache and
 * refreshed from the API. Each createTask run, on a background task, loads the saved copy when
 * memory is empty, then asks the API for changes since the known timestamp. A changed config is
 * saved and adopted, and a default is used when nothing is available. The listener gets the API
 * response with the normalized config attached as data.
 */
package com.fenvaza.mallcomm.api.managers;

import com.fenvaza.mallcomm.Helpers.JsonFileCache;
import com.fenvaza.mallcomm.Helpers.JsonFileCache.JsonCacheFile;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.data.model.menu.MoreMenuConfig;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.Request;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.result.ResultTask;

import org.json.JSONObject;

public class MoreMenuManager extends ManagerBase {

    private static boolean debugEnabled;

    private static void log(String msg) {
        if (debugEnabled)
            Logger.debug("MoreMenuManager", msg);
    }

    private static class InstanceHolder {
        private static final MoreMenuManager instance = new MoreMenuManager();
    }

    public static MoreMenuManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Shared with the background fetch through synchronized getMenu/setMenu; clear() empties it so
     * the next fetch reloads from the file cache.
     */
    private MoreMenuConfig menu;

    @Override
    public ResultTask createTask(ResultListener listener) {

        log("fetch");
        ResultTask fetcher = new ResultTask(new Request() {
            @Override
            public ApiResult execute() {
                log("build response");
                MoreMenuConfig conf = getMenu();
                if (conf == null) {
                    log("more menu is null, try to load from cache");
                    final JSONObject json = JsonFileCache.readJson(JsonCacheFile.MORE_MENU_CONFIG, ProfileHelper.getInstance().getProfileKey());
                    if (json != null) {
                        // The file holds the whole API response JSON, so the config is parsed from
                        // that response's results object.
                        conf = MoreMenuConfig.fromJson(ApiResult.fromJson(json).getResultsObject());
                        setMenu(conf);
                    }
                }

                // With nothing in memory or on disk, for example on a first run, the request
                // carries timestamp 0.
                long version = conf != null ? conf.timestamp : 0;
                log("call API with timestamp = " + version);

                // await blocks this background task until the call completes.
                ApiResult response = ApiCalls.AppConfigApi.getMoreMenuConfig(version).await();
                if (response.isSuccess()) {
                    log("response.isSuccess() == true");
                    MoreMenuConfig updated = MoreMenuConfig.fromJson(response.getResultsObject());

                    if (updated != null) {
                        log("Save to cache");
                        // The raw response is written whenever it parses, even if unchanged, under
                        // the current profile's key.
                        JsonFileCache.writeJson(JsonCacheFile.MORE_MENU_CONFIG, response.getJson(), ProfileHelper.getInstance().getProfileKey());

                        // An equal config leaves the existing object in place and in conf.
                        if (!updated.equals(conf)) {
                            log("MoreMenu changed");
                            setMenu(updated);
                            conf = updated;
                        }
                    }
                }
                if (conf == null) {
                    // Reached when memory, file and API all gave nothing usable; the default is
                    // returned but not stored with setMenu.
                    conf = MoreMenuConfig.createDefault();
                }
                // conf may be the same instance held in menu, so normalize is called on the shared
                // object.
                conf.normalize();
                response.withData(conf);

                return response;
            }
        });
        fetcher.startInBackground(listener);
        return fetcher;
    }

    public synchronized MoreMenuConfig getMenu() {
        return menu;
    }

    public void clear() {
        setMenu(null);
    }

    public synchronized void setMenu(MoreMenuConfig menu) {
        this.menu = menu;
    }

}
