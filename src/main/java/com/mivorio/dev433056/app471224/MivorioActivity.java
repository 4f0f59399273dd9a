/*
 * Sets up each screen in a fixed order: onCreate calls the subclass's setContentView, then enables
 * the Up arrow when a toolbar is used and a parent is reachable. onPostCreate runs after the
 * subclass's own onCreate: it reads the theme's primary colour, tints the status bar on API 21 and
 * later, and passes the colour on. An Up press opens the first parent class name with CLEAR_TOP,
 * except on detail screens, and always finishes the current screen.
 */
package com.mivorio.dev433056.app471224;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets the layout, offers Up when a parent screen can be reached, and
 * hands the theme's primary colour to the subclass once its views exist.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Tells whether a screen can lead Up to a parent screen.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        // Only the "material" flavour offers Up, and only towards a parent class that exists.
        public boolean isReachable(Activity activity, String flavour) {
            if (!"material".equals(flavour) || !(activity instanceof MivorioActivity))
                return false;
            // The first parent class that can be loaded is enough; the array may be null.
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents != null) {
                for (String name : parents) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this build; try the next one.
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled() && isParentReachable()) {
            // getActionBar can return null, e.g. under a theme without an action bar; then no Up
            // arrow is shown.
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so the views it inflated can take the colour.
        int swatch = ThemeAttributes.getColor(this, R.attr.colorPrimary);
        // A zero from the theme lookup is treated as no colour, so "none" is always -1 from here
        // on.
        if (swatch == 0)
            swatch = -1;
        // setStatusBarColor exists only from API 21, hence the version check.
        if (swatch != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(swatch);
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                String[] parents = getParentClassNamesArray();
                if (parents != null && parents.length > 0) {
                    Intent intent = new Intent();
                    // Only parents[0] is a target; CLEAR_TOP reuses an instance already in the
                    // task and closes the screens above it.
                    intent.setClassName(this, parents[0]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            // Runs for detail screens too, so Up there just closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    // No common items exist in this app, so the flag adds nothing.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // -1 for either colour means none.
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);
}
