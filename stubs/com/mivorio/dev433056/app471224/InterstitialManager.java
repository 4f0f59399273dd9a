// Stand-in for the interstitial-ad manager: no ad network exists here, so a finished
// interstitial needs no bookkeeping.
package com.mivorio.dev433056.app471224;

final class InterstitialManager {

    static void onInterstitialFinished() {
    }
}
