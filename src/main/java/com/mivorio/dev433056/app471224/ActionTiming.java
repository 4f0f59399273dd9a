/*
 * Integer constants for the four moments at which a pending interstitial action can run, compared
 * as plain ints.
 */
package com.mivorio.dev433056.app471224;

/**
 * When InterstitialHelperBase runs its pending action; compared with its getState().
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_AD_FAILED = 2;
    static final int ON_AD_CLOSED = 3;

    private ActionTiming() {
    }
}
