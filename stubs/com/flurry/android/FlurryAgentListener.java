// Stand-in for the analytics SDK's session listener; no analytics service exists here.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
