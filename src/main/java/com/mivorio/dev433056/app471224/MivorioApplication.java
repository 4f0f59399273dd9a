/*
 * Sets up process-wide state at startup: multidex in attachBaseContext, then in onCreate the
 * static resources and context, two singletons, Flurry analytics and ad setup. getAppContext
 * returns the stored application context, which stays null until onCreate has run.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources appResources;
    private RefWatcher refWatcher;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed before onCreate, so anything onCreate touches can load classes from secondary
        // dex files.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Leak watching stays off; the field holds a disabled watcher.
        this.refWatcher = RefWatcher.DISABLED;
        appResources = getResources();
        appContext = getApplicationContext();
        // Reading the singleton holders forces their initialization at startup
        EarlySingleton early = EarlySingleton.Holder.INSTANCE;
        FlurryAgent.setVersionName("5.0.11");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AnalyticsSessionListener())
                .build(this, "YOUR_FLURRY_API_KEY");
        AdHelper.init();
        LateSingleton late = LateSingleton.Holder.INSTANCE;
    }
}
