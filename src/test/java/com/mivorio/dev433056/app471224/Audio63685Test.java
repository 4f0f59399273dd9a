package com.mivorio.dev433056.app471224;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio63685 as Robolectric builds it from the manifest, its services fed the intents it starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio63685Test {
    private static final String LIVE = "http://localhost:8089/live/63685";
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost:8089/files/e1.mp3\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8089/files/e2.mp3\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private AudioService service;
    private Audio63685_PlaylistManager manager;
    private ActivityController<Audio63685> controller;
    private Audio63685 screen;
    private HttpServer server;
    private String statusType = "text/html";
    private String statusBody = "";
    private int statusRequests;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Every asset descriptor is the data source "asset" to the metadata and media shadows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        manager = Robolectric.buildService(Audio63685_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        DataSource.reset();
    }

    /** Serves the feed and the Shoutcast status page on 127.0.0.1, by default at port 8089. */
    private void startServer() throws Exception {
        startServer(8089);
    }

    private void startServer(int port) throws Exception {
        // Other builds on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        server.createContext("/feed/", exchange -> reply(exchange, "application/rss+xml", FEED));
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            reply(exchange, statusType, statusBody);
        });
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the screen; with saved, its manager finds the playlist saved before and loads it. */
    private void start(boolean saved) throws IOException {
        if (saved) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.id = "Audio63685/playlist_471224_433056_63685";
            new Playlist.PlaylistLoader(builder.fromResources(app, R.array.Audio63685_track_files,
                    R.array.Audio63685_track_titles, R.array.Audio63685_track_descriptions,
                    R.array.Audio63685_track_types).build()).save(app, "Audio63685_playlist.json");
        }
        controller = Robolectric.buildActivity(Audio63685.class).setup();
        screen = controller.get();
        serve();
    }

    /** Hands the intents the screen started to their services, as the system would, till all is quiet. */
    private void serve() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (name.equals(Audio63685_PlaylistManager.class.getName()))
                manager.onHandleIntent(intent);
            else
                otherServices.add(intent);
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        serve();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void pick(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (String.valueOf(menu.getAdapter().getItem(i)).equals(app.getString(titleRes)))
                menu.clickOnItem(i);
        serve();
    }

    private String prefs(String key) {
        return app.getSharedPreferences("com.mivorio.dev433056.app471224.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void listsThePlaylistItsManagerExpandsThenLoadsItOnTheNextStart() throws Exception {
        startServer();
        start(false);
        // Nothing saved yet: the manager reports it, the screen has the arrays expanded (the feed
        // becomes its episodes) and the manager saves the result.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Spoken track 1 of playlist 1", text(row(0), R.id.row_description));
        assertEquals("Episode 2", text(row(5), R.id.row_title));
        server.stop(0);
        server = null;
        controller.pause().stop().destroy();
        start(false);
        assertEquals("Episode 2", text(row(5), R.id.row_title));
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        start(true);
        row(1).performClick();
        serve();
        assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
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
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        serve();
        assertSame(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndADragSeeks() throws Exception {
        start(true);
        row(0).performClick();
        serve();
        View root = screen.getWindow().getDecorView();
        assertEquals("3:20", text(root, R.id.time_total));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(66));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals("1:05", text(root, R.id.time_current));
        assertEquals(65, bar.getProgress() / 1000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(120000, service.getCurrentPosition());
        assertEquals("2:00", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleTheirModesFromTheIndicatorsAndTheMenu() throws Exception {
        start(true);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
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
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndAnyRowFromItsContextMenu() throws Exception {
        start(true);
        row(0).performClick();
        serve();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Live radio " + LIVE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_DATE, "20190514T000000.000Z");
        start(true);
        pick(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track 2", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Ann", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Songs", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2019", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("Spoken track 2 of playlist 1", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveTrackInfoShowsTheStatusPageOrTheBasicInfoWhenThereIsNone() throws Exception {
        startServer();
        statusBody = "<html><body>3,1,9,32,5,128,Song, A</body></html>";
        start(true);
        pick(3, R.string.audio_context_menu_track_info);
        View info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
        assertEquals("Live radio\n\nSong, A", text(info, R.id.title_text));
        assertEquals("Stream is online\n3 current listeners, 5 unique\n9 peak listeners\n32 max listeners\n128 kbps",
                text(info, R.id.shoutcast_text));
        // Not a status page: title and description only; the uri is kept, so no second fetch.
        statusType = "audio/mpeg";
        for (int i = 0; i < 2; i++) {
            // Robolectric prepares a managed dialog only when it creates it: start afresh.
            screen.removeDialog(2);
            pick(3, R.string.audio_context_menu_track_info);
            info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
            assertEquals("Live radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("The live stream of playlist 1", text(info, R.id.description_text));
        }
        assertEquals(2, statusRequests);
    }

    @Test
    public void trackInfoErrorsShowAToastOrTheBasicInfo() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        startServer();
        start(true);
        // The status page fails to come (here HTTP 404), so a toast and no dialog follow.
        server.removeContext("/7.html");
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // A file whose metadata cannot be read still shows its title and description.
        pick(0, R.string.audio_context_menu_track_info);
        View info = shadowOf(screen).getDialogById(2).getWindow().getDecorView();
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Spoken track 1 of playlist 1", text(info, R.id.description_text));
    }

    @Test
    public void htmlFetchTaskTellsAStatusPageFromNoStatusNotHtmlAndNoServer() throws Exception {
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
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        statusBody = "<body>1,0,2,3,4,5,T</body>";
        new HtmlFetchTask(callback).execute(live);
        statusBody = "<body>1,0,2,3,4,5</body>";
        new HtmlFetchTask(callback).execute(live);
        statusType = "text/plain";
        new HtmlFetchTask(callback).execute(live);
        server.stop(0);
        server = null;
        new HtmlFetchTask(callback).execute(live);
        shadowOf(getMainLooper()).idle();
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
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(true);
        pick(0, R.string.audio_context_menu_ringtone);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.getAction());
        assertEquals("package:com.mivorio.dev433056.app471224", request.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        serve();
        Intent set = otherServices.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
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
        assertEquals("Podcast", text(row(4), R.id.row_title));
        startServer();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        serve();
        assertEquals(PlaylistStatus.SAVED, Audio63685_PlaylistManager.getStatus(screen));
        assertEquals("Episode 1", text(row(4), R.id.row_title));
    }

    @Test
    public void trackInfoAndTitleSurviveRecreation() throws Exception {
        start(true);
        row(0).performClick();
        serve();
        pick(1, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        serve();
        // The platform shows the managed dialog 2 again; Robolectric leaves that to the test.
        screen.showDialog(2);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Track 2", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Track 1", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
