// Stand-in for the banner-ad layer: no ad network exists here, so no ad is ever loaded and the
// ad container is hidden.
package com.mivorio.dev433056.app471224;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    static void init() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
