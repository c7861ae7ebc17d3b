package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the AirBop push-notification service's application class: push notifications
 * are not rebuilt, so this is a plain Application. It also holds the running application for the
 * cache helpers, which are made without a Context.
 */
public class AirBopApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    /**
     * The running application; null before its onCreate.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
