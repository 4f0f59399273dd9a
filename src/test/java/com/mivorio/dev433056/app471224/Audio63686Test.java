/*
 * Checks Audio63686 end to end through the ScreenTestHost helpers open, choose, menu, runService,
 * runManager and broadcast. Unlike the Audio63685 tests, each started intent is run by the test
 * one at a time, so the action of every intent can be asserted. AsyncTasks keep their normal
 * executor, so trackInfo waits on the screen's task before idling the looper to deliver its
 * result. A status page is served before every test because the first open expands the feed over
 * HTTP.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Audio63686's jobs, through the screen as Robolectric builds it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class Audio63686Test extends ScreenTestHost<Audio63686> {
	/**
	 * Uri of row 3; a 200-second media length is registered for it before each tap.
	 */
	private static final String REMOTE = "http://localhost:8089/files/63686.wav";

	public Audio63686Test() {
		super(Audio63686.class);
	}

	@Before
	public void setUp() throws Exception {
		// Read as current 3, status 1, peak 9, max 50, unique 7 and 128 kbps, with the title
		// keeping its comma.
		pageBody = "<html><body>3,1,9,50,7,128,Morning show, live</body></html>";
		startServer();
	}

	@Test
	public void listsItsPlaylistExpandedThenLoadedAndRefreshes() {
		open();
		// No saved list: the manager expands the arrays, the feed becoming its episodes, and saves.
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Live radio", rowTitle(4));
		assertEquals("Episode 1", rowTitle(6));
		// The expanded list is saved in the app's files directory.
		assertTrue(app.getFileStreamPath("Audio63686_playlist.json").exists());
		controller.pause().stop().destroy();

		// The next start loads the saved list; refresh expands it again from the arrays.
		episodes = 3;
		open();
		assertEquals(7, list().getAdapter().getItemCount());
		// Episode 1 plays while the feed gains a newer episode at its top: it stays current on its new row.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/files/e1.mp3"),
				new ShadowMediaPlayer.MediaInfo(200000, 0));
		row(6).performClick();
		runService();
		// Refresh expands the list again. The newer episode takes row 5, and the playing episode
		// moves from row 6 to row 7, staying both the current index and the activated row.
		menu(R.id.refresh);
		Intent expand = runManager();
		assertEquals(P + "Audio63686.PlaylistManager.action.EXPAND", expand.getAction());
		assertEquals(8, list().getAdapter().getItemCount());
		assertEquals("Episode 3", rowTitle(5));
		assertEquals(7, service.getPlaylist().getCurrentIndex());
		assertTrue(row(7).isActivated());
	}

	/** Opens the screen and taps the remote file's row; the service prepares it (200 s) and plays. */
	private void playRemoteRow() {
		open();
		tapRemoteRow();
	}

	/**
	 * Registers the remote length, taps row 3 and runs the one PLAY intent with track index 3,
	 * then idles so the player finishes preparing and starts.
	 */
	private void tapRemoteRow() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(200000, 0));
		row(3).performClick();
		Intent play = runService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		idle();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		playRemoteRow();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals("Remote track", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(row(3).isActivated());
	}

	@Test
	public void controlButtonsAndStopDriveTheService() {
		playRemoteRow();
		click(R.id.pause);
		assertEquals(P + "audio.action.PAUSE", runService().getAction());
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Paused: the time blinks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(P + "audio.action.PLAY", runService().getAction());
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// The SKIP and REWIND intents are only taken off the queue, not run, so only their actions
		// are checked.
		click(R.id.next);
		assertEquals(P + "audio.action.SKIP", shadowOf(app).getNextStartedService().getAction());
		click(R.id.prev);
		assertEquals(P + "audio.action.REWIND", shadowOf(app).getNextStartedService().getAction());

		menu(R.id.stop);
		assertEquals(P + "audio.action.STOP", runService().getAction());
		assertTrue(service.isStopped());
		// Stopping blanks the title and resets the time to 0:00.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarAndTimesFollowTheServiceAndTheUser() {
		playRemoteRow();
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(200000, seekBar.getMax());
		// A position broadcast alone moves the bar and the time: 65000 ms is shown as 1:05.
		broadcast("POSITION_CHANGED", "SEEK_POSITION", 65000);
		assertEquals(65000, seekBar.getProgress());
		assertEquals("1:05", text(R.id.time_current));

		// A drag seeks the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatTogglesAndMenus() {
		open();
		Playlist playlist = service.getPlaylist();
		// The service and the test share one Playlist, so its fields and the service getters
		// agree. Repeat goes from off to one track and then to all tracks.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The options menu shows the modes, which the screen keeps for its next start.
		android.view.Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		// One click from off gives ONE_TRACK, and the mode survives destroy and reopen.
		click(R.id.indicator_repeat);
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
	}

	@Test
	public void sharesWhatPlaysOrTheChosenRow() {
		open();
		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 1", send.getStringExtra(Intent.EXTRA_TEXT));

		// Context-menu entry 4 is share. Track info is entry 6, and entries 1, 2 and 3 set the
		// ringtone, notification and alarm sounds.
		choose(3, 4);
		assertEquals("Listening to Remote track " + REMOTE, sharedText());

		// Once the remote row plays, the menu share uses it too, uri included.
		tapRemoteRow();
		menu(R.id.share);
		assertEquals("Listening to Remote track " + REMOTE, sharedText());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		open();
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** Chooses "Track info" on a row and waits for the fetch it starts. */
	private void trackInfo(int row) throws Exception {
		choose(row, 6);
		// The task is null when no fetch was started, for example when an earlier result is reused
		// or the item cannot be opened, so there is nothing to wait for.
		TrackInfoTask task = screen.trackInfoTask;
		if (task != null) task.get(15, TimeUnit.SECONDS);
		idle();
	}

	private String infoText(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for a hidden view, so a null assertion means that line is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * What the track info dialog shows when it is shown again. Robolectric prepares a dialog only
	 * when it creates it, so this reads the fields onPrepareDialog fills it from.
	 */
	private String shownAgain() {
		// Dialog 2 is the track-info dialog. The fields are joined with bars, so an empty
		// shoutcast text gives "||".
		assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
		return screen.trackInfoTitle + "|" + screen.trackInfoShoutcast + "|" + screen.trackInfoDescription;
	}

	@Test
	public void trackInfoOfAFileAndOfAnAssetItCannotOpen() throws Exception {
		open();
		trackInfo(0);
		assertEquals("Track 1", infoText(R.id.title_text));
		assertEquals("Spoken track 1 of playlist 2", infoText(R.id.description_text));
		assertNull(infoText(R.id.artist_text));

		// An asset it cannot open as a file shows the basic info, with no task left running.
		service.getPlaylist().folder = "missing";
		trackInfo(1);
		assertNull(screen.trackInfoTask);
		assertNull(screen.pendingTrackItem);
		assertEquals("Track 2||Spoken track 2 of playlist 2", shownAgain());
	}

	@Test
	public void assetTrackInfoStillBeingFetchedWhenRecreatedShowsOnceTheListLoads() throws Exception {
		recreateWhileTrackInfoIsFetched(0);
		assertEquals("Track 1", infoText(R.id.title_text));
	}

	@Test
	public void trackInfoOfALiveStream() throws Exception {
		open();
		trackInfo(4);
		assertEquals("Live radio\n\nMorning show, live", infoText(R.id.title_text));
		assertEquals("Stream is online\n3 current listeners, 7 unique\n9 peak listeners\n50 max listeners\n128 kbps",
				infoText(R.id.shoutcast_text));
		assertEquals("The live stream of playlist 2", infoText(R.id.description_text));

		// A page that is not HTML: basic info, and that stream's page is not fetched again.
		pageType = "audio/mpeg";
		trackInfo(4);
		assertEquals("Live radio||The live stream of playlist 2", shownAgain());
		pageType = "text/html";
		choose(4, 6);
		assertNull(screen.trackInfoTask);
		assertEquals("Live radio||The live stream of playlist 2", shownAgain());
	}

	@Test
	public void trackInfoFetchThatFailsTellsTheUser() throws Exception {
		open();
		// A 404 gives the toast, the progress dialog, id 3, is the last dialog shown, and the
		// pending item is cleared so that a later request fetches again.
		pageCode = 404;
		trackInfo(4);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
		assertNull(screen.pendingTrackItem);
		// A later request fetches again.
		pageCode = 200;
		trackInfo(4);
		assertEquals("Live radio\n\nMorning show, live", infoText(R.id.title_text));
	}

	@Test
	public void setsARowAsRingtoneNotificationOrAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// Write settings is refused only after open, so the first ringtone pick must request it.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		choose(1, 1);
		grantWriteSettingsThenStorage();
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Track 2", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

		choose(0, 2);
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		choose(0, 3);
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		// A live stream is refused as the alarm sound.
		choose(4, 3);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		// With storage removed the request is refused with a toast and no service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, 2);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsTrackInfoAndTitleAcrossRecreation() throws Exception {
		open();
		trackInfo(4);
		// A now-playing broadcast sets the title shown after recreation.
		broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Some title");
		recreate();
		// Restoring track info loads the saved list whatever its age.
		Intent load = runManager();
		assertEquals(0L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
		assertEquals(7, list().getAdapter().getItemCount());
		assertTrue(screen.showingTrackInfo);
		assertEquals("Live radio\n\nMorning show, live", screen.trackInfoTitle);
		assertEquals("The live stream of playlist 2", screen.trackInfoDescription);
		assertTrue(screen.trackInfoShoutcast.startsWith("Stream is online"));
		assertEquals("Some title", text(R.id.track_title));
	}
}
