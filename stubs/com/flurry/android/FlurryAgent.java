// Stand-in for the analytics SDK's agent (com.flurry.android.FlurryAgent): setting the version and
// starting a session through its builder do nothing, since no analytics service exists here.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void setVersionName(String version) {
    }

    public static class Builder {

        /**
         * Arguments are dropped here; the real builder keeps them for build().
         */
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
