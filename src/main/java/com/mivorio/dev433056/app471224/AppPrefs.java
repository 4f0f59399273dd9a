/*
 * Static checks, with no shared state, that tell whether external storage is mounted and whether a
 * connected network exists.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Conditions for caching; called from worker threads too.
 */
final class AppPrefs {
    private AppPrefs() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isNetworkAvailable() {
        Context context = MivorioApplication.getAppContext();
        // Before the application context is set, the network counts as absent instead of throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager and a missing active network both read as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
