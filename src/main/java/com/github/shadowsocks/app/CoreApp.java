/*
 * Application entry point that stores itself as the shared instance, then starts ShadowsocksApp
 * and ActivityManager in that order, because ActivityManager.init reads ShadowsocksApp.instance.
 */
package com.github.shadowsocks.app;

import android.app.Application;
import android.content.res.Configuration;

import com.github.shadowsocks.Core;

public class CoreApp extends Application {
    public static Application instance;
    @Override
    public void onCreate() {
        super.onCreate();
        init(this);


    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Core.INSTANCE.updateNotificationChannels();
    }


    public static void init(Application application) {
        // Must be set before Event is first used, since Event's static preferences come from this
        // instance.
        CoreApp.instance = application;
        ShadowsocksApp.initWithUnity(application);
        ActivityManager.init(application);
    }
}
