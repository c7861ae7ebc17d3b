/*
 * Sets up process-wide state at startup: MultiDex is installed in attachBaseContext, then onCreate
 * caches Resources and the application context in static fields, loads the Settings and Analytics
 * holders, and initializes AdManager between them.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Context;
import android.content.res.Resources;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context context;
    private com.squareup.a.a sharedInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files can load there.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = com.squareup.a.a.a;
        resources = getResources();
        context = getApplicationContext();

        // Reference is intentional
        //noinspection unused
        Settings settings = Settings.Holder.INSTANCE;

        AdManager.initialize();

        // Reference is intentional
        //noinspection unused
        Analytics analytics = Analytics.Holder.INSTANCE;
    }

    /**
     * The application context; null before onCreate.
     */
    public static Context getContext() {
        return context;
    }
}
