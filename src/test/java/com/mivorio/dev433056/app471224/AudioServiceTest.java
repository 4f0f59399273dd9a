/*
 * Exercises the playback service and its soundboard subclass under Robolectric, with shadowed
 * media players and a shadowed audio manager. setUp gives the shadow player a duration or an error
 * for every source the playlist and the URL action can reach. bind creates a service, takes its
 * binder and hands it the screen's playlist. send and playUrl deliver action intents and then
 * advance the main looper's clock, so preparation, position updates and track ends actually
 * happen. broadcasts turns the recorded broadcasts into short strings and clears them, so each
 * assertion sees only what happened since the previous call.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService and SoundboardService as the screens do: bind with START, hand over the
 * playlist built from the screen's resource arrays, then send actions. Each track lasts 2 s but
 * the live stream (index 3), which runs for an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix that every action, extra and broadcast name in these tests is built on; the service
     * must use exactly these strings or the intents are not recognised.
     */
    private static final String P = "com.mivorio.dev433056.app471224.";
    private static final String REMOTE = "http://localhost:8089/files/63686.wav";
    /**
     * BROKEN is registered below to throw on its data source, which drives the service's error
     * path; REMOTE plays normally for two seconds.
     */
    private static final String BROKEN = "http://localhost:8089/files/broken.wav";

    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The three bundled asset files get 2000 ms each; the shadow player looks sources up by
        // DataSource, so the keys must match what the service passes when it opens the same
        // assets.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("a63685_" + i + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // The live stream lasts an hour so it never ends within a test; the second MediaInfo
        // argument, 0, means preparing takes no simulated time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/live/63685"),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/feed/63685.xml"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // addException makes setting BROKEN as the data source throw, instead of giving it a
        // duration.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreadable"));
    }

    /**
     * Creates the service with the START intent but never calls onStartCommand, binds to it and
     * installs the playlist built from the four resource arrays with the given repeat mode. It
     * returns the instance the binder refers to, cast to the requested type, so subclasses such as
     * SoundboardService come back typed.
     */
    private <T extends AudioService> T bind(Class<T> type, Playlist.RepeatMode repeat) {
        Intent start = new Intent(P + "audio.action.START", null, app, type);
        AudioService service = Robolectric.buildService(type, start).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service.onBind(start);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio63685/playlist_471224_433056_63685";
        builder = builder.fromResources(app, R.array.Audio63685_track_files, R.array.Audio63685_track_titles,
                R.array.Audio63685_track_descriptions, R.array.Audio63685_track_types);
        builder.repeatMode = repeat;
        binder.serviceReference.get().setPlaylist(builder.build());
        // Without this clear, the broadcasts that setPlaylist caused would show up in the first
        // broadcasts() call of every test.
        shadowOf(app).clearBroadcastIntents();
        return type.cast(binder.serviceReference.get());
    }

    /** Sends an action the way the screens do and lets the player run for ms. */
    private void send(AudioService service, String action, int index, long ms) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        run(ms);
    }

    private void playUrl(AudioService service, String uri) {
        service.onStartCommand(new Intent(P + "audio.action.URL", null, app, service.getClass())
                .putExtra(P + "extra.FROM_URI", uri), 0, 1);
        // run(0) runs what is already due without moving the clock, so preparing and any failure
        // are finished before the caller checks.
        run(0);
    }

    private static void run(long ms) {
        // idleFor moves the main looper clock forward by ms and runs every task due in that span;
        // for example, 2000 ms after a two-second track starts, its completion has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts since the last call: "STATE:title", "TRACK", "TEXT:text", "POS:ms", "ERROR:message". */
    private List<String> broadcasts() {
        List<String> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry the default category, or the test fails here.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            // The part after "broadcast." selects the format; any action other than the four known
            // ones is written as action:ERROR_MESSAGE, which is how "ERROR:Unable to play …"
            // appears.
            String action = intent.getAction().substring((P + "broadcast.").length());
            if (action.equals("STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                list.add(intent.getStringExtra(P + "extra.STATE") + ":" + item.title);
            } else if (action.equals("TRACK_CHANGED")) {
                list.add("TRACK");
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                list.add("TEXT:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            } else if (action.equals("POSITION_CHANGED")) {
                list.add("POS:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            } else {
                list.add(action + ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        // Clearing makes the next call return only newer broadcasts, which is why tests call
        // broadcasts() just to discard.
        shadowOf(app).clearBroadcastIntents();
        return list;
    }

    private static List<String> newTrack(String title) {
        // The five broadcasts a track started from scratch produces, in order, ending with the
        // position 0 sent as it starts playing.
        return List.of("Preparing:" + title, "TRACK", "TEXT:" + title, "Playing:" + title, "POS:0");
    }

    private static String notificationText(AudioService service) {
        // Fails with a NullPointerException if the service never went into the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playPauseSkipRewindAndStopOverThePlaylist() {
        AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

        // Track index 1 for 1000 ms gives the new-track sequence plus one position update at 1000.
        send(service, service.getPlayAction(), 1, 1000);
        List<String> expected = new ArrayList<>(newTrack("Track 2"));
        expected.add("POS:1000");
        assertEquals(expected, broadcasts());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals("Track 2", notificationText(service));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(2000, service.getDuration());

        // PLAY of the track already playing goes on from where it is.
        send(service, service.getPlayAction(), 1, 0);
        assertEquals(List.of(), broadcasts());
        assertEquals(1000, service.getCurrentPosition());

        send(service, service.getPauseAction(), -1, 1000);
        assertEquals(List.of("Paused:Track 2"), broadcasts());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY_IF_PAUSED does not undo a pause the user asked for; PLAY resumes at the same place.
        send(service, P + "audio.action.PLAY_IF_PAUSED", -1, 0);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), -1, 0);
        assertEquals(List.of("Playing:Track 2", "POS:1000"), broadcasts());
        // After another player took the focus for good, PLAY asks for it again.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        send(service, service.getPlayAction(), -1, 0);
        assertEquals(AudioService.FocusState.GAINED, service.focusState);
        // Discards what regaining focus broadcast, so the skip below is checked alone.
        broadcasts();

        send(service, service.getSkipAction(), -1, 0);
        assertEquals(newTrack("Track 3"), broadcasts());
        send(service, service.getRewindAction(), -1, 0);
        assertEquals(newTrack("Track 2"), broadcasts());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // The ad layer pauses and resumes.
        send(service, P + "audio.action.PAUSE_IF_PLAYING", -1, 0);
        send(service, P + "audio.action.PLAY_IF_PAUSED", -1, 0);
        assertEquals(List.of("Paused:Track 2", "Playing:Track 2", "POS:0"), broadcasts());

        // A live stream plays from the network, has no duration and cannot seek.
        send(service, service.getSkipAction(), -1, 0);
        send(service, service.getSkipAction(), -1, 0);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        assertFalse(service.playbackController.supports(PlayerControl.Capability.SEEK_TO));

        // A source that cannot be read ends in Stopped, then ERROR (the screens show it as the title).
        broadcasts();
        // The broken source gives Stopped and then the error; the service ends without focus.
        playUrl(service, BROKEN);
        assertEquals(List.of("Preparing:" + BROKEN, "TRACK", "TEXT:" + BROKEN, "Stopped:" + BROKEN,
                "ERROR:Unable to play " + BROKEN), broadcasts());
        assertEquals(AudioService.FocusState.NO_FOCUS_NO_DUCK, service.focusState);

        send(service, service.getPlayAction(), 0, 0);
        // Stop comes right after play, so the extra 1000 ms produce no further position broadcast.
        send(service, service.getStopAction(), -1, 1000);
        assertEquals(List.of("Preparing:Track 1", "TRACK", "TEXT:Track 1", "Playing:Track 1", "POS:0", "Stopped:Track 1"),
                broadcasts());
        // The service itself is the focus listener, and stopping abandons focus with it.
        assertSame(service, audio.getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPauseWhilePreparingHoldsAndARefusedFocusStartsNothing() {
        AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

        // PAUSE while the live stream prepares: once prepared it stands paused; PLAY then starts it.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 3), 0, 1);
        send(service, service.getPauseAction(), -1, 1000);
        // No Playing broadcast comes between Preparing and Paused: preparation finishes into a
        // paused state.
        assertEquals(List.of("Preparing:Live radio", "TRACK", "TEXT:Live radio", "Paused:Live radio"), broadcasts());
        send(service, service.getPlayAction(), -1, 0);
        assertEquals(List.of("Playing:Live radio", "POS:0"), broadcasts());

        // A call takes the focus for a while and refuses it to PLAY: nothing starts, the state stays.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        broadcasts();
        // Makes the next focus request fail, so both PLAY commands below are refused.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, service.getPlayAction(), 0, 1000);
        send(service, service.getPlayAction(), -1, 1000);
        assertEquals(List.of(), broadcasts());
        assertTrue(service.isPaused());
        // Even the PLAY that names index 0 leaves the current index at 3.
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        // STOP after that short loss still gives the focus back.
        send(service, service.getStopAction(), -1, 0);
        assertSame(service, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        // OFF: the end of the last track stops; the end of another plays the next one.
        AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF);
        // Index 4 is the last track; 2000 ms runs it to its end, and with repeat OFF the service
        // stops there.
        send(service, service.getPlayAction(), 4, 2000);
        assertTrue(service.isStopped());
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        // Track 1 ends after 2000 ms and the next track, index 1, starts.
        send(service, service.getPlayAction(), 0, 2000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // A track from the URL action is outside the playlist: its end stops.
        playUrl(service, REMOTE);
        // REMOTE lasts 2000 ms; its end stops playback and leaves the playlist index at 1, where
        // it was before.
        run(2000);
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // ONE_TRACK: the same track starts again.
        service = bind(AudioService.class, Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 0, 1000);
        broadcasts();
        // The first 1000 ms were discarded; the next 1000 ms reach the track's end and the same
        // track starts again as a new track.
        run(1000);
        assertEquals(newTrack("Track 1"), broadcasts());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // ALL_TRACKS: after the last track the first one plays.
        service = bind(AudioService.class, Playlist.RepeatMode.ALL_TRACKS);
        // Index 4 ends after 2000 ms and playback wraps to index 0.
        send(service, service.getPlayAction(), 4, 2000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsAgainAndSaysPlaying() {
        // The soundboard uses the same bind but its own action prefix, and its notification text
        // adds the state in parentheses.
        SoundboardService service = bind(SoundboardService.class, Playlist.RepeatMode.OFF);
        String play = P + "soundboard.action.PLAY";
        send(service, play, 0, 1500);
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("Track 1 (Playing)", notificationText(service));
        broadcasts();

        // Unlike AudioService, PLAY of the playing track restarts it at 0, and it sends no
        // broadcasts for doing so.
        send(service, play, 0, 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        assertEquals(List.of(), broadcasts());

        // Its own actions drive it; the base actions do not.
        send(service, P + "audio.action.PAUSE", -1, 0);
        assertTrue(service.isPlaying());
        send(service, P + "soundboard.action.PAUSE", -1, 0);
        assertTrue(service.isPaused());
    }
}
