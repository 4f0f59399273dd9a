// Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g):
// the two calls this app makes, handed on to the platform's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    /** collapseActionView. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** expandActionView. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
