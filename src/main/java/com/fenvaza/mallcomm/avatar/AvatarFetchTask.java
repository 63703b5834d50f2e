/*
 * Loads the signed-in profile's avatar details off the main thread and shows them in an
 * AvatarView. The JSON is kept in JsonFileCache per profile id, and a static map of last fetch
 * times per profile decides whether the cached JSON is reused or the server is asked again. On
 * success the new JSON is cached and the image is downloaded through ProfileHelper, and
 * onPostExecute then shows that avatar file. AvatarUploadTask calls clearTimestamp after an upload
 * so the next load skips the cache.
 */
package com.fenvaza.mallcomm.avatar;

import android.net.Uri;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.Helpers.JsonFileCache;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.api.model.entities.AvatarInfo;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.views.AvatarView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class AvatarFetchTask extends AsyncTask<String, Integer, AvatarInfo> {
    /**
     * Last fetch time in milliseconds per profile id. It is static so it outlives each task, and
     * it is also the lock that lets only one fetch, or one clearTimestamp, run at a time.
     */
    private static final HashMap<Integer, Long> timestampCache = new HashMap<>();
    private AvatarView avatarView;
    private ProfileHelper session;

    private AvatarFetchTask(AvatarView avatarView) {
        this.avatarView = avatarView;
        session = ProfileHelper.getInstance();
    }

    public static void clearTimestamp(int profileId) {
        synchronized (timestampCache) {
            timestampCache.remove(profileId);
        }
    }

    public static void load(AvatarView view) {
        // Runs on the thread pool instead of the serial default executor, but loads still queue on
        // the timestampCache lock.
        new AvatarFetchTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private AvatarInfo parseAvatar(JSONObject json) {
        AvatarInfo data = null;
        if (json != null)
            data = AvatarInfo.fromJson(json);
        return data;
    }

    @Override
    protected AvatarInfo doInBackground(String... params) {
        AvatarInfo data = new AvatarInfo();

        // The whole check, fetch and store sequence holds the lock, so two loads for one profile
        // can't both fetch. The second one waits, then finds the fresh timestamp.
        synchronized (timestampCache) {
            try {
                JSONObject json = JsonFileCache.readJson(JsonFileCache.JsonCacheFile.AVATAR, String.valueOf(session.profile.id));
                data.setJson(json);

                long currentTimestamp = System.currentTimeMillis();
                if (json != null) {
                    Long lastRun = timestampCache.get(session.profile.id);
                    if (lastRun != null) {
                        // A fetch 15 minutes ago gives 900000 ms, which is under the 1200000 ms
                        // limit, so the cached JSON is used. With no cached JSON the server is
                        // always asked.
                        long sinceLastRun = currentTimestamp - lastRun;
                        // The cached avatar is reused for 20 minutes after the last fetch
                        if (sinceLastRun < 20 * 60 * 1000) {
                            Logger.debug("GetAvatarTask", "use cache, time since last run: " + sinceLastRun / 1000 + " seconds");
                            return parseAvatar(json);
                        }
                    }
                }

                // The time is recorded before the request, so a failing request still counts as
                // the last run, and any cached JSON is reused for the next 20 minutes.
                timestampCache.put(session.profile.id, currentTimestamp);
                long timestamp = 0;

                Logger.debug("GetAvatarTask", "timestamp: " + timestamp);
                ApiResult result = ApiCalls.AvatarApi.getAvatar(timestamp).await();
                if (result.isSuccess()) {
                    json = result.getResultsObject();
                    Logger.debug("GetAvatarTask", "response.isSuccess()");
                    data.setJson(json);
                    Logger.debug("GetAvatarTask", "save to cache");
                    JsonFileCache.writeJson(JsonFileCache.JsonCacheFile.AVATAR, json, String.valueOf(session.profile.id));

                    session.downloadAvatar(data.getUrl());
                }
            } catch (Exception e) {
                e.printStackTrace();
                MallcommApplication.reportException(e);
            }
        }

        return data;
    }

    @Override
    public void onPostExecute(AvatarInfo data) {
        // With a null view the task only refreshes the cache and the image file.
        if (avatarView != null) {
            try {
                avatarView.setData(session.getInitials(), data);

                File avatarFile = session.getAvatarFile();
                if (avatarFile != null) {
                    Uri avatarUri = Uri.fromFile(avatarFile);
                    avatarView.setImage(avatarUri);
                } else
                    avatarView.showPlaceholder();
            } catch (Exception ex) {
                ex.printStackTrace();
                MallcommApplication.reportException(ex);
            }

            // Clears the loading state even when filling the view threw.
            avatarView.setLoading(false);
        }
    }
}
