package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources appResources;
    private a squareClient;

    /**
     * Returns null until onCreate has run, because appContext is only set there.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // during startup.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.squareClient = a.a;
        appResources = getResources();
        appContext = getApplicationContext();
        // Reading the singleton holders forces their initialization at startup
        EarlySingleton first = EarlySingleton.Holder.INSTANCE;
        // Only the first read triggers class initialization. The later reads return the same
        // instance.
        EarlySingleton second = EarlySingleton.Holder.INSTANCE;
        EarlySingleton third = EarlySingleton.Holder.INSTANCE;
        EarlySingleton fourth = EarlySingleton.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.11");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new r$1();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f, builder.g, builder.h, this,
                "YOUR_FLURRY_API_KEY");
        AdHelper.init();
        // Read after AdHelper.init, so unless triggered earlier this holder initializes after it.
        LateSingleton fifth = LateSingleton.Holder.INSTANCE;
        LateSingleton sixth = LateSingleton.Holder.INSTANCE;
    }
}
