/*
 * Static helpers that look up the theme resource and the label of the app for a context; for an
 * activity they try its manifest entry before the application's.
 */
package com.mivorio.dev433056.app471224;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityResources {

    private ActivityResources() {
    }

    // The activity's own theme from the manifest, else the application's.
    static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                // A result of 0 means the activity declares no theme of its own, so zero falls
                // through to the application theme.
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0)
                    return theme;
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the application theme.
            }
        }
        return context.getApplicationInfo().theme;
    }

    // The application label; the theme does not change it.
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
