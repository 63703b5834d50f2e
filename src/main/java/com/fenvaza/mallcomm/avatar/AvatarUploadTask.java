/*
 * Sends a new avatar image, or an empty one to clear it, to the profile/avatar/set endpoint as a
 * Volley form POST. The URL built by AppHelper carries a data parameter, which is split off and
 * moved into the body beside the base64 image. On a server response the avatar fetch cache for the
 * current profile is cleared and the main activity is asked to refresh, so the next
 * AvatarFetchTask goes to the server.
 */
package com.fenvaza.mallcomm.avatar;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.tasks.RequestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class AvatarUploadTask {
    Context context;

    public AvatarUploadTask(Context context) {
        this.context = context;
    }

    public static void clearAvatar(Context context) {
        // An empty image_base64 is what clears the avatar, and the rest of the request is the
        // same.
        new AvatarUploadTask(context).uploadAvatar("");
    }

    /**
     * The callers pass the path of the captured or chosen image file; its bytes are sent as
     * base64.
     */
    public static void setAvatar(Context context, String imagePath) {
        AvatarUploadTask task = new AvatarUploadTask(context);
        // If the file can't be read, the error is only printed and nothing is uploaded.
        try {
            task.uploadAvatar(encodeFile(imagePath));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static String encodeFile(String path) throws IOException {
        File file = new File(path);
        // The buffer is sized from the file length cast to int. read may return fewer bytes than
        // asked, so the loop keeps reading at the new offset until the buffer is full or the
        // stream ends.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += read;
            }
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private void uploadAvatar(final String imageBase64) {
        try {
            String url = new AppHelper(context).buildApiUrl("profile/avatar/set");
            // The "data" query parameter is moved from the URL into the POST body
            int parametersIndex = url.indexOf("?data=");
            final String urlWithoutParameters = url.substring(0, parametersIndex);
            // 6 is the length of "?data=", and everything after it is taken as the value. It is
            // decoded because Volley form-encodes the getParams values again.
            final String dataParameter = AppHelper.urlDecode(url.substring(parametersIndex + 6));
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlWithoutParameters,
                    response -> {
                        Logger.debug("SetAvatarTask", "onResponse: " + response);
                        // Clearing the timestamp makes the next AvatarFetchTask skip its 20-minute
                        // cache and fetch the new avatar.
                        AvatarFetchTask.clearTimestamp(ProfileHelper.getInstance().profile.id);
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance().refreshAvatar();
                    },
                    error -> Logger.debug("SetAvatarTask", "onErrorResponse: " + error.getMessage())) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new Hashtable<>();
                    map.put("data", dataParameter);
                    map.put("extension", "png");
                    map.put("image_base64", imageBase64);
                    return map;
                }
            };
            RequestManager.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
