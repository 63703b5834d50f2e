package com.fenvaza.mallcomm;

import android.app.Application;

public class MallcommApplication extends Application {

    private static MallcommApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MallcommApplication getInstance() {
        return instance;
    }
}
