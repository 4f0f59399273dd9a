// Stand-in for the analytics SDK's obfuscated agent (com.flurry.android.a): setting the version
// and starting a session do nothing, since no analytics service exists here.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class a {

    /** setVersionName. */
    public static void a(String version) {
    }

    /** init. */
    public static void a(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMs,
                         boolean captureExceptions, boolean pulse, int perfMetrics, List modules, Context context,
                         String apiKey) {
    }

    /** The agent's builder, with its defaults. */
    public static class a_2 {
        public static FlurryAgentListener a;
        public boolean b;
        public int c;
        public long d = 10000;
        public boolean e = true;
        public boolean f;
        public int g;
        public List h = new ArrayList();
    }
}
