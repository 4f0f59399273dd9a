// Stand-in for the ad network's interstitial helper, a subclass of InterstitialHelperBase. No ad
// network exists in this build: there is never an ad to show, so showInterstitial runs its pending
// action at once, at whatever timing this helper is given.
package com.mivorio.dev433056.app471224;

import android.app.Activity;

class NoAdInterstitialHelper extends InterstitialHelperBase {
    private final int timing;

    /**
     * @param timing one of the ActionTiming constants
     */
    NoAdInterstitialHelper(int timing) {
        this.timing = timing;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected int getState() {
        return timing;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReadyToShow(Activity activity) {
        return false;
    }
}
