/*
 * Drives the Audio63685 screen end to end. It relies on the ScreenTestHost helpers for the app,
 * controller, screen, service, local HTTP server and row lookups. setUp gives every media source a
 * 200-second length, maps every asset descriptor to one metadata source, and runs AsyncTasks
 * inline. serve then hands each started service intent to AudioService or the playlist manager
 * until none is left, so after a click or menu pick the playback, list and dialogs are settled for
 * the assertions. The tests cover playlist loading and refresh, transport controls, modes,
 * sharing, track info, ringtones and recreation.
 */
package com.mivorio.dev433056.app471224;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio63685 as Robolectric builds it from the manifest, its services fed the intents it starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio63685Test extends ScreenTestHost<Audio63685> {
    /**
     * Uri of the live-stream row; its share text ends with it.
     */
    private static final String LIVE = "http://localhost:8089/live/63685";

    /**
     * Started intents that neither AudioService nor the playlist manager took, kept in order so
     * the ringtone test can inspect them.
     */
    private final List<Intent> otherServices = new ArrayList<>();

    public Audio63685Test() {
        super(Audio63685.class);
    }

    @Before
    public void setUp() {
        // Every source reports 200000 ms, which the screen shows as 3:20.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Every asset descriptor is the data source "asset" to the metadata and media shadows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // AsyncTask work runs on the calling thread, and its result is posted to the main looper,
        // where idle delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mounted storage lets the ringtone paths go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Resets the descriptor transform so it does not carry over into other test classes.
        DataSource.reset();
    }

    /** Starts the screen; with saved, its manager finds the playlist saved before and loads it. */
    private void start(boolean saved) throws IOException {
        // With saved set, a playlist built from the resource arrays is written under the manager's
        // file name, so the screen loads it and needs no server to expand the feed.
        if (saved) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.id = "Audio63685/playlist_471224_433056_63685";
            new Playlist.PlaylistLoader(builder.fromResources(app, R.array.Audio63685_track_files,
                    R.array.Audio63685_track_titles, R.array.Audio63685_track_descriptions,
                    R.array.Audio63685_track_types).build()).save(app, "Audio63685_playlist.json");
        }
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audio63685.class).setup();
        screen = controller.get();
        serve();
    }

    /** Hands the intents the screen started to their services, as the system would, till all is quiet. */
    private void serve() {
        idle();
        // The loop idles after each intent so that intents started while handling one are caught
        // too, and it ends only when no started service is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // AudioService is driven by calling onStartCommand directly with startId 1. runManager
            // returns false for intents the manager does not handle, and those are kept.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (!runManager(intent))
                otherServices.add(intent);
        }
    }

    @Override
    void click(int id) {
        screen.findViewById(id).performClick();
        serve();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void pick(int position, int titleRes) {
        // The long press must be handled for the context menu to open. Every entry whose text
        // equals the title is clicked, and if none matches nothing is clicked.
        assertTrue(row(position).performLongClick());
        idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (String.valueOf(menu.getAdapter().getItem(i)).equals(app.getString(titleRes)))
                menu.clickOnItem(i);
        serve();
    }

    /**
     * Reads the preferences file in which the screen stores its modes; it returns null when the
     * key is missing.
     */
    private String prefs(String key) {
        return app.getSharedPreferences("com.mivorio.dev433056.app471224.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void listsThePlaylistItsManagerExpandsThenLoadsItOnTheNextStart() throws Exception {
        // Nothing is saved yet, so the manager must fetch the feed over HTTP.
        startServer();
        start(false);
        // Nothing saved yet: the manager reports it, the screen has the arrays expanded (the feed
        // becomes its episodes) and the manager saves the result.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Spoken track 1 of playlist 1", text(row(0), R.id.row_description));
        assertEquals("Episode 1", text(row(5), R.id.row_title));
        // The server is stopped before the second start, so a row still reading Episode 1 proves
        // the list came from the saved file and not from a new fetch.
        server.stop(0);
        server = null;
        controller.pause().stop().destroy();
        start(false);
        assertEquals("Episode 1", text(row(5), R.id.row_title));
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        start(true);
        row(1).performClick();
        serve();
        assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The activated row marks the current track.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() throws Exception {
        start(true);
        row(0).performClick();
        serve();
        click(R.id.pause);
        assertSame(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.next);
        assertEquals("Track 2", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);
        // clickMenuItem returns true only when the menu handled the item, and it bypasses click,
        // so serve is called by hand.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        serve();
        assertSame(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndADragSeeks() throws Exception {
        start(true);
        row(0).performClick();
        serve();
        View root = screen.getWindow().getDecorView();
        assertEquals("3:20", text(root, R.id.time_total));
        // Advancing the main looper clock moves the shadow player and fires the screen's periodic
        // updates. The bar's progress is in milliseconds, so dividing by 1000 compares seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(66));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals("1:05", text(root, R.id.time_current));
        assertEquals(65, bar.getProgress() / 1000);
        // fromUser true is what makes a progress change seek: 120000 ms gives 2:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120000, true);
        idle();
        assertEquals(120000, service.getCurrentPosition());
        assertEquals("2:00", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleTheirModesFromTheIndicatorsAndTheMenu() throws Exception {
        start(true);
        // A click on the shuffle indicator turns shuffle on and stores SHUFFLE. The repeat
        // indicator then cycles off, one track, all tracks and back to off, each step announced by
        // a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat-one is shown through the drawable's resource id.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The menu's submenus set the modes too, and show the stored ones checked.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        // The options menu, built again, shows the stored modes as checked.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndAnyRowFromItsContextMenu() throws Exception {
        start(true);
        row(0).performClick();
        serve();
        // The menu share uses the playing track's title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Row 3 is the live stream, whose share text adds its uri.
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Live radio " + LIVE, sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        start(true);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheFileTagsAndDescriptionAfterTheProgressDialog() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        // Only the year part of the date tag reaches the dialog.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_DATE, "20190514T000000.000Z");
        start(true);
        pick(1, R.string.audio_context_menu_track_info);
        // The second dialog shown, after the context menu, is the progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        // Dialog 3 is the progress dialog and dialog 2 the track-info dialog; the progress one has
        // been removed once the info arrived.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track 2", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Ann", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Songs", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2019", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("Spoken track 2 of playlist 1", text(info.getWindow().getDecorView(), R.id.description_text));
        // A file has no stream status, so the shoutcast line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveTrackInfoShowsTheStatusPageOrTheBasicInfoWhenThereIsNone() throws Exception {
        startServer();
        // The fields read, in order, as current, status, peak, max, unique and kbps, and the title
        // after the sixth comma keeps its own comma: 3 current, 5 unique, 9 peak, 32 max and 128
        // kbps.
        pageBody = "<html><body>3,1,9,32,5,128,Song, A</body></html>";
        start(true);
        pick(3, R.string.audio_context_menu_track_info);
        View info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
        assertEquals("Live radio\n\nSong, A", text(info, R.id.title_text));
        assertEquals("Stream is online\n3 current listeners, 5 unique\n9 peak listeners\n32 max listeners\n128 kbps",
                text(info, R.id.shoutcast_text));
        // Not a status page: title and description only; the uri is kept, so no second fetch.
        pageType = "audio/mpeg";
        // Two rounds: the first fetch finds the page is not HTML, and the second reuses that
        // result, so the request count stays at 2.
        for (int i = 0; i < 2; i++) {
            // Robolectric prepares a managed dialog only when it creates it: start afresh.
            screen.removeDialog(2);
            pick(3, R.string.audio_context_menu_track_info);
            info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
            assertEquals("Live radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("The live stream of playlist 1", text(info, R.id.description_text));
        }
        assertEquals(2, pageRequests);
    }

    @Test
    public void trackInfoErrorsShowAToastOrTheBasicInfo() throws Exception {
        // Reading any asset's metadata now throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        startServer();
        start(true);
        // The status page fails to come (here HTTP 404), so a toast and no dialog follow.
        server.removeContext("/7.html");
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Neither the progress dialog nor the info dialog is left.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // A file whose metadata cannot be read still shows its title and description.
        pick(0, R.string.audio_context_menu_track_info);
        View info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
        assertEquals("Track 1", text(info, R.id.title_text));
        // A blank artist hides its line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Spoken track 1 of playlist 1", text(info, R.id.description_text));
    }

    @Test
    public void htmlFetchTaskTellsAStatusPageFromNoStatusNotHtmlAndNoServer() throws Exception {
        // Results are collected in call order, either a ShoutcastInfo or "uri reason". The order
        // holds because tasks run inline and their results are delivered in sequence when the
        // looper idles.
        final List<Object> results = new ArrayList<>();
        HtmlFetchTask.ResultCallback callback = new HtmlFetchTask.ResultCallback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String uri, int reason) {
                results.add(uri + " " + reason);
            }
        };
        startServer(0);
        // The server's actual port is read back and used to build the stream uri.
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // Seven fields give a ShoutcastInfo, with status 0 and unique listeners 4.
        pageBody = "<body>1,0,2,3,4,5,T</body>";
        new HtmlFetchTask(callback).execute(live);
        // Six fields, with no title, give reason -1.
        pageBody = "<body>1,0,2,3,4,5</body>";
        new HtmlFetchTask(callback).execute(live);
        // A non-HTML content type gives reason -3.
        pageType = "text/plain";
        new HtmlFetchTask(callback).execute(live);
        // With the server stopped the connection fails, which gives reason -2.
        server.stop(0);
        server = null;
        new HtmlFetchTask(callback).execute(live);
        idle();
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(0, info.status);
        assertEquals(4, info.uniqueListeners);
        assertEquals("T", info.getStreamTitle());
        assertEquals(live + " -1", results.get(1));
        assertEquals(live + " -3", results.get(2));
        assertEquals(live + " -2", results.get(3));
    }

    @Test
    public void setsARowAsRingtoneAfterTheWriteSettingsAndStoragePermissions() throws Exception {
        // The write-settings op is refused at first, so setting a ringtone must ask for it before
        // the storage permission.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        start(true);
        pick(0, R.string.audio_context_menu_ringtone);
        grantWriteSettingsThenStorage();
        // Storage is requested with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        serve();
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Type 1 is the ringtone, and in the alarm pick below, type 4 is the alarm.
        assertEquals(1, set.getIntExtra("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_ITEM");
        assertEquals("a63685_1.wav", item.uri);
        // With both granted, an alarm goes straight to the service; a live stream is refused.
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, otherServices.remove(0).getIntExtra("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_TYPE", 0));
        pick(3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        start(true);
        // The saved list still holds the feed row itself, not its episodes.
        assertEquals("Podcast", text(row(4), R.id.row_title));
        startServer();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        serve();
        // A refresh with the server up expands the feed again, and the manager reports the result
        // as saved.
        assertEquals(PlaylistStatus.SAVED, Audio63685_PlaylistManager.getStatus(screen));
        assertEquals("Episode 2", text(row(4), R.id.row_title));
    }

    @Test
    public void assetTrackInfoStillBeingFetchedWhenRecreatedShowsOnceTheListLoads() throws Exception {
        start(true);
        // holdTasks keeps AsyncTasks queued, so the fetch is still pending when the screen is
        // recreated. runTasks finishes it only after the new screen has loaded its list.
        holdTasks();
        pick(1, R.string.audio_context_menu_track_info);
        recreate();
        // The platform shows the progress dialog again before the list loads; Robolectric leaves it to the test.
        screen.showDialog(3);
        serve();
        runTasks();
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Track 2", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    /**
     * The dialog's content and the now-playing title come back after recreation while playback
     * goes on.
     */
    @Test
    public void trackInfoAndTitleSurviveRecreation() throws Exception {
        start(true);
        row(0).performClick();
        serve();
        pick(1, R.string.audio_context_menu_track_info);
        recreate();
        serve();
        // The platform shows the managed dialog 2 again; Robolectric leaves that to the test.
        screen.showDialog(2);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Track 2", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Track 1", text(R.id.track_title));
        assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
