package com.fenvaza.mallcomm.avatar;

import android.content.Context;

import com.fenvaza.mallcomm.result.Request;
import com.android.volley.toolbox.StringRequest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.tasks.RequestManager;

import java.util.Hashtable;
import java.util.Map;

public class AvatarUploadTask {
    Context context;

    public AvatarUploadTask(Context context) {
        this.context = context;
    }

    public static void clearAvatar(Context context) {
        AvatarUploadTask task = new AvatarUploadTask(context);
        task.uploadAvatar("");
    }

    public static void setAvatar(Context context, String imageBase64) {
        AvatarUploadTask task = new AvatarUploadTask(context);
        task.uploadAvatar(imageBase64);
    }

    private void uploadAvatar(final String imageBase64) {
        try {
            String url = new AppHelper(context).buildApiUrl("profile/avatar/set");
            // The "data" query parameter is moved from the URL into the POST body
            int paramatersIndex = url.indexOf("?data=");
            final String urlWithoutParameters = url.substring(0, paramatersIndex);
            final String dataParameter = AppHelper.urlDecode(url.substring(paramatersIndex + 6));
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlWithoutParameters,
                    response -> {
                        Logger.log("SetAvatarTask", "onResponse: " + response);
                        AvatarFetchTask.clearTimestamp(ProfileHelper.getInstance().profile.buildNumber);
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance().refreshAvatar();
                    },
                    error -> Logger.log("SetAvatarTask", "onErrorResponse: " + error.getMessage())) {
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
