/*
 * Abstract base for showing an interstitial ad and running a caller's action around it. Subclasses
 * supply loading, showing and a timing value from getState, compared against ActionTiming
 * constants. showInterstitial stores the action and may run it before or after tryShow. Otherwise
 * subclasses trigger it through onAdFailed or onAdClosed, and each path notifies
 * InterstitialManager. A static broadcast receiver, shared by all helpers, stores the playing
 * AudioItem when playback pauses.
 */
package com.mivorio.dev433056.app471224;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    /**
     * The receiver stores currentItem only while awaitingCurrentItem is true, and clears the flag
     * after one capture.
     */
    static boolean pendingFlag, awaitingCurrentItem;
    static Context appContext;
    static AudioItem currentItem;
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;

    /**
     * At most one receiver exists process-wide; repeated calls do nothing while audioReceiver is
     * set. From API 33 it is registered as not exported.
     */
    static void registerAudioReceiver(Context appContext) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(audioReceiver, filter);
            }
        }
    }

    static void unregisterAudioReceiver(Context appContext) {
        if (audioReceiver != null) {
            // If the receiver was not registered with this context, the IllegalArgumentException
            // is logged and the reference is still cleared, so a later register call can create a
            // fresh one.
            try {
                appContext.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    /**
     * Clearing after running makes the action fire at most once per showInterstitial call,
     * although several paths below call this.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Returns tryShow's result. With AFTER_SHOW and a successful show, the action runs right after
     * tryShow. With ON_AD_CLOSED it waits for onAdClosed. If tryShow fails, it runs at once
     * whatever the timing.
     */
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialManager.onInterstitialFinished();
        }
        boolean result = tryShow(activity);
        if (!result || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            InterstitialManager.onInterstitialFinished();
        }
        return result;
    }

    protected abstract boolean isLoaded();

    protected abstract int getState();

    protected abstract void load();

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isReadyToShow(Activity activity);

    protected void onHidden() {
    }

    /**
     * Subclasses call this when the ad fails. A close-timed action also runs here, since no close
     * will follow.
     */
    protected final void onAdFailed() {
        if (getState() == ActionTiming.ON_AD_FAILED || getState() == ActionTiming.ON_AD_CLOSED) {
            runPendingAction();
        }
        InterstitialManager.onInterstitialFinished();
    }

    /**
     * The manager is notified whatever the timing.
     */
    protected final void onAdClosed() {
        if (getState() == ActionTiming.ON_AD_CLOSED) {
            runPendingAction();
        }
        InterstitialManager.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        // Captures the current audio item when playback is paused
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores other actions, a missing state extra, or a state name that is not a
            // PlaybackState constant.
            if (intent == null || !"com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;

            String currentState = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.STATE");
            if (currentState == null)
                return;
            AudioService.PlaybackState state;
            try {
                state = AudioService.PlaybackState.valueOf(currentState);
            } catch (IllegalArgumentException e) {
                return;
            }
            // Only Paused is handled; other states leave everything unchanged.
            switch (state) {
                case Paused:
                    if (awaitingCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev433056.app471224.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
            }
        }
    }
}
