package com.fenvaza.mallcomm.profile2;

import android.os.AsyncTask;

import com.fenvaza.mallcomm.result.ApiResult;

public class ProfileTaskBase extends AsyncTask<Void, Void, ApiResult> {
    public static void setListener(Listener listener) {
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        throw new AbstractMethodError();
    }

    public abstract static class Callback {
    }

    public interface Listener {
        void onSuccess();

        void onFailure(ApiResult result);
    }
}
