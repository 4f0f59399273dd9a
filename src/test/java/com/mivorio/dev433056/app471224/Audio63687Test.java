/*
 * Drives the Audio63687 screen end to end under Robolectric. The host class supplies the screen
 * controller, the bound service, helpers that run the intents the screen starts, and a local
 * server whose feed and stream page are shaped by the fields set in setUp. Each test opens the
 * screen and acts through clicks, menu items or row choices. It then hands the recorded
 * playlist-manager or audio-service intent to its receiver and checks both that intent and what
 * the screen shows afterwards. Track info tests wait for the screen's background task and prepare
 * its dialog again before reading from it.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** Audio63687's jobs, through the screen as Robolectric builds it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class Audio63687Test extends ScreenTestHost<Audio63687> {
	/**
	 * Row 3's remote file; both the share text and the retriever metadata for track info are keyed
	 * on this exact string, so the two must stay the same.
	 */
	private static final String REMOTE = "http://localhost:8089/files/63687.wav";

	public Audio63687Test() {
		super(Audio63687.class);
	}

	@Before
	public void setUp() throws Exception {
		// One feed episode gives six rows, five fixed entries plus the episode at row 5; raising
		// it to 2 later gives seven.
		episodes = 1;
		// The live stream's status page, whose fields show up in track info as 4 current
		// listeners, 12 peak, 60 max, 9 unique, 96 kbps and the title Night songs.
		pageBody = "<html><body>4,1,12,60,9,96,Night songs</body></html>";
		startServer();
	}

	/** Whether the refresh item shows its progress in the action bar. */
	private boolean refreshing() {
		return shows(screen.getWindow().getDecorView());
	}

	/**
	 * Searches the view tree depth first for a shown view whose class is exactly ProgressBar; a
	 * subclass does not count, and isShown also requires every ancestor to be visible.
	 */
	private static boolean shows(View view) {
		if (view.getClass() == ProgressBar.class && view.isShown()) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i))) return true;
		return false;
	}

	@Test
	public void listsItsPlaylistExpandedThenLoadedAndRefreshes() {
		Intent load = open();
		assertEquals(P + "Audio63687.PlaylistManager.action.LOAD", load.getAction());
		assertEquals("Audio63687_playlist.json", load.getStringExtra(P + "PlaylistManager.extra.FILENAME"));
		// No saved list: the manager expands the arrays, the feed becoming its episodes, and saves.
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Live radio", rowTitle(4));
		assertEquals("Episode 1", rowTitle(5));
		// The expanded list is written to app-private files under the name the load intent
		// carried, and the second start finds it there.
		assertTrue(app.getFileStreamPath("Audio63687_playlist.json").exists());
		// Tearing the screen down fully makes the next open() a fresh start that has to load from
		// the saved file.
		controller.pause().stop().destroy();

		// The next start loads the saved list (a day old at most); refresh expands it again.
		episodes = 2;
		load = open();
		// 86400000 ms is 24 × 60 × 60 × 1000, one day.
		assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
		assertEquals(6, list().getAdapter().getItemCount());
		menu(R.id.refresh);
		// The progress shows from the menu tap until the manager runs; runManager delivers the
		// EXPAND, and its result clears the progress.
		assertTrue(refreshing());
		assertEquals(P + "Audio63687.PlaylistManager.action.EXPAND", runManager().getAction());
		assertFalse(refreshing());
		// The saved list still held one episode; expanding reads the feed's two, so there are
		// seven rows and the first episode row now holds Episode 2.
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("Episode 2", rowTitle(5));
		// A feed that fails ends the refresh and keeps the list.
		feedCode = 500;
		menu(R.id.refresh);
		runManager();
		assertFalse(refreshing());
		assertEquals(7, list().getAdapter().getItemCount());
	}

	/** Opens the screen and taps a row; the service prepares its track (200 s) and plays. */
	private void playRow(int row) {
		if (screen == null) open();
		// MediaInfo(200000, 0) gives every prepared source a 200000 ms duration and no preparation
		// delay, which is where 3:20 in time_total comes from.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		row(row).performClick();
		// The tap only records a service start; runService hands the PLAY intent to the service,
		// and idle() lets the prepare and the screen update run.
		Intent play = runService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(row, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		idle();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		playRow(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("a63687_2.wav", service.getCurrentItem().uri);
		assertEquals("Track 2", text(R.id.track_title));
		// 200000 ms is 200 s, which is 3 min 20 s.
		assertEquals("3:20", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The playing row is marked activated so the list can highlight it.
		assertTrue(row(1).isActivated());
	}

	@Test
	public void controlButtonsAndStopDriveTheService() {
		playRow(1);
		click(R.id.pause);
		assertEquals(P + "audio.action.PAUSE", runService().getAction());
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Half a second into the pause the current-time label is invisible; resuming below makes
		// it visible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		// Play after a pause sends the paused row's index, 1, not the first row.
		assertEquals(1, runService().getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.next);
		assertEquals(P + "audio.action.SKIP", runService().getAction());
		assertEquals("Track 3", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(P + "audio.action.REWIND", runService().getAction());
		assertEquals("Track 2", text(R.id.track_title));

		menu(R.id.stop);
		assertEquals(P + "audio.action.STOP", runService().getAction());
		assertTrue(service.isStopped());
		// Stop clears the title and resets the clock to 0:00.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// While the service holds another list, next and previous move this list's own cursor.
		Playlist other = new Playlist.PlaylistBuilder(app).build();
		other.id = "other";
		service.setPlaylist(other);
		// Starting from row 1, next makes 2, next makes 3 and previous makes 2 again; none of
		// these starts the service, and play then sends index 2.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertNull(shadowOf(app).getNextStartedService());
		click(R.id.play);
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(P + "extra.TRACK_INDEX", -1));
	}

	@Test
	public void seekBarAndTimesFollowTheServiceAndTheUser() {
		playRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The seek bar's range is the track duration in ms, 200000 from the media info set in
		// playRow.
		assertEquals(200000, seekBar.getMax());
		// A service position broadcast of 75000 ms moves the bar and shows 1:15.
		broadcast("POSITION_CHANGED", "SEEK_POSITION", 75000);
		assertEquals(75000, seekBar.getProgress());
		assertEquals("1:15", text(R.id.time_current));
		// With fromUser true the screen seeks the service; 42000 ms reads 0:42.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
		idle();
		assertEquals(42000, service.getCurrentPosition());
		assertEquals("0:42", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatTogglesAndMenus() {
		open();
		Playlist playlist = service.getPlaylist();
		// Each tap on the repeat indicator steps the mode: ONE_TRACK, then ALL_TRACKS, then off,
		// each step with its own toast.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The checked options menu items mirror the modes set through both the indicators and the
		// menu.
		Menu options = optionsMenu();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		// The modes outlive the screen: the next one applies them to its list.
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
	}

	@Test
	public void sharesWhatPlaysOrTheChosenRowAndHasNoCurrentTrackToGoTo() {
		open();
		// With nothing playing or chosen, sharing names the first row.
		menu(R.id.share);
		assertEquals("Listening to Track 1", sharedText());
		// choose(row, entry) picks a context menu entry on a row; entry 4 shares that row, and for
		// the remote and live rows the address follows the title.
		choose(3, 4);
		assertEquals("Listening to Remote track " + REMOTE, sharedText());
		playRow(4);
		menu(R.id.share);
		assertEquals("Listening to Live radio http://localhost:8089/live/63687", sharedText());
		// Even while a live stream plays, there is no current track to scroll to.
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsARowAsRingtoneNotificationOrAlarmSound() {
		// Mounted storage lets the ringtone choices reach the service; the storage is removed
		// later so that the alarm choice is blocked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// Write-settings is denied first, so the choice has to go through the grant flow before
		// any service starts.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		choose(2, 1);
		grantWriteSettingsThenStorage();
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// Entries 1, 2 and 3 map to types 1, 2 and 4, which are the RingtoneManager ringtone,
		// notification and alarm types.
		assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Track 3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

		choose(3, 2);
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		choose(0, 3);
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		choose(4, 1);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, 3);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	/** Chooses "Track info" on a row and waits for the fetch it starts. */
	private void trackInfo(int row) throws Exception {
		// Entry 6 is Track info; the fetch runs in screen.infoTask, which is waited on only when
		// it is set.
		choose(row, 6);
		TrackInfoTask task = screen.infoTask;
		if (task != null) task.get(15, TimeUnit.SECONDS);
		// Running the main looper lets the posted results reach the screen before the dialog is
		// read.
		idle();
	}

	/**
	 * The track info dialog as the user sees it now. The platform prepares a dialog each time it
	 * is shown; Robolectric only when it creates it, so this prepares it again as the platform does.
	 */
	private Dialog infoDialog() {
		// Dialog 2 is the info dialog; this assertion makes any read fail if a different dialog
		// was shown last.
		assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
		Dialog dialog = shadowOf(screen).getDialogById(2);
		screen.onPrepareDialog(2, dialog);
		return dialog;
	}

	private String infoText(int id) {
		TextView view = infoDialog().findViewById(id);
		// A hidden field reads as null, so assertNull means the field was hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOfAnAssetAndOfARemoteFileWithItsArtAndReadErrors() throws Exception {
		open();
		trackInfo(0);
		assertEquals("Track 1", infoText(R.id.title_text));
		assertEquals("Spoken track 1 of playlist 3", infoText(R.id.description_text));
		assertNull(infoText(R.id.artist_text));
		// The asset read gives no picture, so the art view stays GONE.
		assertEquals(View.GONE, infoDialog().findViewById(R.id.art).getVisibility());

		DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
		// The retriever returns this metadata only for the REMOTE source; the first four digits of
		// the date give the year 1999.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DATE, "19990514T000000");
		trackInfo(3);
		assertEquals("Remote track", infoText(R.id.title_text));
		assertEquals("The Band", infoText(R.id.artist_text));
		assertEquals("1999", infoText(R.id.year_text));
		// No album key was added, so the album field stays hidden.
		assertNull(infoText(R.id.album_text));

		// The file's embedded picture shows as art, once: a result without one hides it.
		TrackData data = new TrackData();
		// PNG holds Base64 image data, and decoding it gives the picture bytes.
		data.picture = Base64.decode(PNG, Base64.DEFAULT);
		// Calling the listener directly delivers a result that has a picture, with no retriever
		// read.
		new TrackInfoListener(screen, service.getPlaylist().getItem(3)).onTrackInfo(data);
		assertEquals(View.VISIBLE, infoDialog().findViewById(R.id.art).getVisibility());
		trackInfo(0);
		assertEquals(View.GONE, infoDialog().findViewById(R.id.art).getVisibility());

		// A read that fails says so briefly, then shows what the playlist knows.
		ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
		trackInfo(3);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// A failed file read gives a short toast; the live stream failure below gives a long one.
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals("Remote track", infoText(R.id.title_text));
		assertNull(infoText(R.id.artist_text));
		// The finished task is cleared, so the next request starts a new one.
		assertNull(screen.infoTask);
	}

	@Test
	public void trackInfoOfALiveStreamAndItsFetchErrors() throws Exception {
		open();
		trackInfo(4);
		// The row title and the page's title are joined by a blank line.
		assertEquals("Live radio\n\nNight songs", infoText(R.id.title_text));
		assertEquals("Stream is online\n4 current listeners, 9 unique\n12 peak listeners\n60 max listeners\n96 kbps",
				infoText(R.id.shoutcast_text));
		assertEquals("The live stream of playlist 3", infoText(R.id.description_text));

		// A server that fails may work later: a long toast, no dialog, and the next request fetches again.
		pageCode = 503;
		trackInfo(4);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
		// Both fields are cleared, so the next request fetches again.
		assertNull(screen.gettingTrackInfo);
		assertNull(screen.infoTask);

		// A page that is not HTML: basic info, and that stream's page is not fetched again.
		pageCode = 200;
		pageType = "audio/mpeg";
		trackInfo(4);
		// Three page requests so far: the first info, the 503 and this one; the text/html request
		// that follows still leaves the count at 3.
		assertEquals(3, pageRequests);
		assertEquals("Live radio", infoText(R.id.title_text));
		assertNull(infoText(R.id.shoutcast_text));
		pageType = "text/html";
		trackInfo(4);
		assertEquals(3, pageRequests);
		assertEquals("Live radio", infoText(R.id.title_text));
	}

	@Test
	public void assetTrackInfoStillBeingFetchedWhenRecreatedShowsOnceTheListLoads() throws Exception {
		recreateWhileTrackInfoIsFetched(0);
		assertEquals("Track 1", infoText(R.id.title_text));
	}

	@Test
	public void keepsTrackInfoAndTitleAcrossRecreation() throws Exception {
		open();
		trackInfo(4);
		broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Some title");
		recreate();
		// Restoring track info loads the saved list whatever its age.
		Intent load = runManager();
		assertEquals(0L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
		assertEquals(6, list().getAdapter().getItemCount());
		// The platform restores the dialog and prepares it from these fields.
		assertTrue(screen.showingTrackInfo);
		assertEquals("Live radio\n\nNight songs", screen.trackInfoTitle);
		assertEquals("The live stream of playlist 3", screen.trackInfoDescription);
		assertTrue(screen.trackInfoShoutcast.startsWith("Stream is online"));
		// The now-playing text from the broadcast replaces the track title and survives the
		// rebuild.
		assertEquals("Some title", text(R.id.track_title));
	}

	/**
	 * Base64 image data used as a file's embedded picture.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
}
