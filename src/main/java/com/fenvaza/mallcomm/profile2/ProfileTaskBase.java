package com.fenvaza.mallcomm.profile2;

import android.os.AsyncTask;

import com.fenvaza.mallcomm.result.ApiResult;

public class ProfileTaskBase extends AsyncTask<Void, Void, ApiResult> {
    public static void setListener(Callback callback) {
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        throw new AbstractMethodError();
    }

    public abstract static class Callback {
    }
}
