/*
 * Checks when InterstitialHelperBase runs the action given to showInterstitial, relative to an ad
 * being shown, closed or failing. NoAdInterstitialHelper covers the case with no ad, and ShownAd,
 * whose tryShow always succeeds, covers the case with one. The second test checks the static audio
 * receiver, which keeps the current item of the first pause broadcast while awaitingCurrentItem is
 * set. The receiver and currentItem are static, so tearDown unregisters and clears them to keep
 * one test from affecting the next.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * The four timings in the same order as the rows of the expected table below.
     */
    private static final int[] TIMINGS = {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW,
            ActionTiming.ON_AD_FAILED, ActionTiming.ON_AD_CLOSED};

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterAudioReceiver(app);
        InterstitialHelperBase.currentItem = null;
    }

    /** An ad that shows; it notes how often the action had run when it was shown. */
    private static class ShownAd extends NoAdInterstitialHelper {
        int runs;
        int runsWhenShown = -1;

        ShownAd(int timing) {
            super(timing);
        }

        @Override
        protected boolean tryShow(Activity activity) {
            // Records how many times the action had already run when the base asked the ad to
            // show; returning true tells the base an ad is up.
            runsWhenShown = runs;
            return true;
        }
    }

    @Test
    public void theActionRunsOnceAtItsTiming() {
        for (int timing : TIMINGS) {
            // No ad to show: the action runs at once, whatever the timing, and only once.
            int[] runs = new int[1];
            NoAdInterstitialHelper none = new NoAdInterstitialHelper(timing);
            // Without an ad, showInterstitial returns false and has already run the action; the
            // close and failure callbacks that follow must not run it again.
            assertFalse(none.showInterstitial(null, () -> runs[0]++));
            none.onAdFailed();
            none.onAdClosed();
            assertEquals(1, runs[0]);
        }
        // An ad is shown. Runs counted when it shows, when showInterstitial returns, after
        // onAdClosed, after onAdFailed.
        int[][] expected = {{1, 1, 1, 1}, {0, 1, 1, 1}, {0, 0, 0, 1}, {0, 0, 1, 1}};
        for (int i = 0; i < TIMINGS.length; i++) {
            ShownAd ad = new ShownAd(TIMINGS[i]);
            assertTrue(ad.showInterstitial(null, () -> ad.runs++));
            int afterShow = ad.runs;
            ad.onAdClosed();
            int afterClose = ad.runs;
            ad.onAdFailed();
            assertArrayEquals("timing " + TIMINGS[i], expected[i],
                    new int[] {ad.runsWhenShown, afterShow, afterClose, ad.runs});
        }
    }

    @Test
    public void theReceiverKeepsTheItemOfTheFirstPauseOnly() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Each track lasts a minute, so none ends while the test runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("a63685_" + i + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio63685/playlist_471224_433056_63685";
        // The service is created without a start intent or a binding, and its playlist is
        // installed directly.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(builder.fromResources(app, R.array.Audio63685_track_files, R.array.Audio63685_track_titles,
                R.array.Audio63685_track_descriptions, R.array.Audio63685_track_types).build());
        InterstitialHelperBase.registerAudioReceiver(app);
        InterstitialHelperBase.awaitingCurrentItem = true;

        // Starts index 0 and skips to Track 2; Preparing and Playing carry the item, yet nothing
        // is kept.
        send(service, "PLAY", "SKIP");
        // Preparing and Playing carry the item, but only a pause keeps it.
        assertNull(InterstitialHelperBase.currentItem);
        send(service, "PAUSE");
        assertEquals("Track 2", InterstitialHelperBase.currentItem.title);
        // Pausing Track 3 leaves the kept item at Track 2, because the first kept pause cleared
        // awaitingCurrentItem.
        send(service, "PLAY", "SKIP", "PAUSE");
        assertEquals("Track 2", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    }

    private static void send(AudioService service, String... actions) {
        for (String action : actions) {
            // These intents carry only an action, with no component and no track index.
            service.onStartCommand(new Intent("com.mivorio.dev433056.app471224.audio.action." + action), 0, 1);
            // idle runs the pending main-looper tasks without moving the clock, so each action's
            // work and its broadcasts reach the receiver before the next action is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
