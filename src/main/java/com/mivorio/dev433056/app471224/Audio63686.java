/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows, a player bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and per-row context actions. Playback is handed
 * to AudioService, which is bound in onStart and released in onStop; its state comes back through
 * AudioServiceReceiver broadcasts and a one-second seek-bar poll. The playlist is built straight
 * from string-array resources or, when expandable, is loaded, expanded and saved by
 * Audio63686_PlaylistManager, which passes lists through its static playlist and reports results
 * by broadcast. The activity's playlist field and the service's playlist are kept in step by
 * comparing their source, and most controls act on the service only when both lists share a
 * source. Setting a track as ringtone, notification or alarm sound goes through a write-settings
 * and storage-permission chain before SetRingtoneService starts, and track info is fetched by
 * background tasks behind a managed progress dialog.
 */
package com.mivorio.dev433056.app471224;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player bar buttons and its own item-click and
 * context-menu listener for the rows, since refreshList passes this to the PlaylistAdapter
 * constructor three times.
 */
public class Audio63686
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Sentinel meaning the theme id has not been looked up yet; onCreate fills themeResourceId
	 * once, and the share actions pass it to ActivityResources.getAppName for their fallback text.
	 */
	private static final int THEME_RESOURCE_UNLOADED = -1;
	int themeResourceId = THEME_RESOURCE_UNLOADED;

	/**
	 * Ids for the managed dialogs. Showing DIALOG_TRACK_INFO_PROGRESS is what starts a fetch,
	 * because onPrepareDialog launches the task. DIALOG_TRACK_INFO then shows the formatted fields
	 * once showTrackInfo has filled them.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups
	private static final int MENU_ITEM_RINGTONE = 1;
	/**
	 * Context-menu group ids. onCreateItemContextMenu stores one of these as the group id and the
	 * list row as the item id, and onContextItemSelected switches on the group id to pick the
	 * action for that row.
	 */
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_CACHE = 11;
	private static final int MENU_ITEM_DOWNLOAD_TO_CACHE = 12;
	private static final int MENU_ITEM_REMOVE_FROM_CACHE = 13;
	private static final int MENU_ITEM_RESTART = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_UPDATE_POSITION_TO_HERE = 18;
	private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;

	// Permission request codes
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * The request codes double as operation selectors: requestStorageAndSave and
	 * onRequestPermissionsResult map each code to a RingtoneManager type. MY_PERMISSIONS_SETTINGS
	 * is the activity-result code for the system write-settings screen.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATIONS_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	private static final int MY_PERMISSIONS_SETTINGS = 50;

	/**
	 * Preference keys. Repeat and shuffle are stored as enum names in the PREFS_NAME file and read
	 * back with valueOf. List index, player state and current track go into the activity's own
	 * getPreferences file.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_CURRENT_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Name of the shared-preferences file that holds the repeat and shuffle modes, so they survive
	 * new instances of this activity.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev433056.app471224.AudioActivity";

	private static boolean enabled = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.NavigationHelper activityHelper =
			new MivorioActivity.NavigationHelper();

	/**
	 * Operation code awaiting a permission or settings result; -1 means nothing is pending. It is
	 * set by the request methods and cleared on every outcome, so a stale code cannot fire a later
	 * save.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the list row position to save, not a RingtoneManager type; the
	 * type is derived from pendingRequestCode. -1 means no row is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Overwritten from PodcastPreferences on every onStart; the STREAM default applies only before
	 * the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list shown by the adapter. After the player connects, or after a load or expand
	 * broadcast, it may be replaced by the very object the service holds, so changes to its index
	 * or modes can reach the service as well.
	 */
	private Playlist playlist;
	/**
	 * Both views are set up in onCreate; savePosition and refreshList use the layout manager to
	 * store and restore the first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;
	/**
	 * Both colors start at the same value and are recomputed in applyToolbarColors. The active
	 * color tints play, pause, next, previous and the text; the inactive color tints shuffle and
	 * repeat when they are at their defaults.
	 */
	private int activeColor = 0xdfffffff; // Color used to show something non-default
	private int inactiveColor = 0xdfffffff; // Color used to show something with its default value

	/**
	 * Last swatch color from onToolbarSwatchReady, also painted on the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the title text so it can be saved in the instance state and compared with the
	 * no-track string when playback stops.
	 */
	private String statusText;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
	 * pause caused by a configuration change.
	 */
	private boolean configRetained;

	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceStarting
	 * is set when bindService is called and reset only in onStop, so onStart does not bind a
	 * second time while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Filled only by cacheConnection; every cache action checks it for null and falls back to an
	 * intent to AudioCacheService where one is provided.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Obtained through the binder's reference in onServiceConnected and cleared in onDestroy.
	 * onServiceDisconnected leaves it set and only clears serviceBound.
	 */
	private AudioService audioService; // The service instance itself

	/**
	 * Switches for the context-menu and share-menu entries; all start true and nothing in this
	 * class changes them.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareMenu = true;

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Toggled on every blinker tick, so the current-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean showTimeOnNextTick = false; // blink on/off state

	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views safely
	 * from the track-info callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display recorded in onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Cancelled and dropped in onStop so the task does not keep working against a stopped
	 * activity.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle pendingLoadTask;

	/**
	 * Non-null only while the options menu kept the refresh item. startRefreshing and
	 * stopRefreshing expand or collapse its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh start requested before the menu existed; onCreateOptionsMenu starts the
	 * progress once the item is found.
	 */
	private boolean startProgressOnReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe an expandable playlist. It gates onRestart, onStop
	 * saving and the refresh action, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0 once a list and the service are ready; it is consumed
	 * either in onServiceConnected or in refreshList.
	 */
	private boolean resumeRefresh;


	/*
	 *	Show track info (description etc.) dialog
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog should be shown, from showTrackInfo until OK or cancel. It
	 * is saved in the instance state so a recreated activity can show the dialog again. The
	 * trackInfo strings below are the preformatted dialog fields.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Task currently fetching track info; the progress dialog's cancel listener cancels it, and
	 * showTrackInfo or dismissPlayerProgress drops it when the fetch finishes.
	 */
	TrackInfoTask trackInfoTask;
	// Background task to get the track info

	AudioItem pendingTrackItem;
	// Item whose info is being fetched

	volatile String lastTrackInfoHtml;


	//
	// Services
	//

	/*
	 *	Manage the connection to the player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder localBinder) {
			// The binder must be a ServiceBinder; its serviceReference yields the running
			// AudioService instance, which the activity then calls directly rather than through
			// intents.
			audioService = (AudioService) ((ServiceBinder)localBinder).serviceReference.get();
			serviceBound = true;
			// Now that a service exists, initSeekBar can enable the bar and set its range if the
			// service is playing this activity's list.
			initSeekBar();

			// A service that is already paused makes the elapsed time blink right away, matching
			// what the Paused broadcast would do.
			if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				startBlinking();
			}

			// Sync playlist with service...
			if( playlist != null && audioService != null )
			{
				// When the service already holds a non-empty list from the same source, the
				// activity adopts the service's object so both work on one list. An empty or
				// missing service list is replaced by the activity's list instead. A non-empty
				// list from another source is left untouched.
				Playlist serviceList = audioService.getPlaylist();

				if( serviceList != null && serviceList.size() != 0 )
				{
					if( playlist.hasSameSource(serviceList) )
					{
						// Replace activity-created playlist with the one restored by the service...
						playlist = serviceList;
						// Resetting resumePosition and turning auto-advance off means the
						// connection alone never resumes or advances playback.
						audioService.resumePosition = 0;
						audioService.setAutoAdvance(false);

						// Update adapter (after setting its playlist).
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						// The adapter has to be pointed at the adopted list, or the rows would
						// keep showing the list that was just replaced.
						if( adapter != null )
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// The service receives the activity's list only when it had nothing to play,
					// so an active list from elsewhere is never overwritten here.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoAdvance(false);
				}

				// A pending resume request starts the first track once and is then cleared, so a
				// later reconnect does not restart playback.
				if( resumeRefresh )
				{
					playTrack(0);
					resumeRefresh = false;
				}
			}

			// Indicators are drawn from the stored preferences rather than from the service, which
			// keeps them in step with what the menus show.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; onStop still calls unbindService, because serviceStarting
			// stays true.
			serviceBound = false;
		}

	};

	/*
	 *	Manage the connection to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder localBinder) {
			// The cache service is loaded from its data file as soon as it connects, so contains
			// and getItem calls see the stored state.
			cacheService = (AudioCacheService) ((ServiceBinder)localBinder).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio63686_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A load task that was waiting on this connection can no longer complete, so it is
			// dropped.
			pendingLoadTask = null;
		}

	};


	//
	// Blinker for the current time display
	//

	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// The tick does nothing before the time view has been looked up; the tick period comes
			// from BlinkTimer.
			if( currentTimeView != null )
			{
				// On / off processing
				if( showTimeOnNextTick )
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flipping after each tick alternates the two branches: visible, invisible,
				// visible and so on.
				showTimeOnNextTick = !showTimeOnNextTick;
			}
		}

	});

	/**
	 * Polls the service once and reschedules itself every 1000 ms while the service reports it is
	 * playing. The chain stops on its own at the first tick after playback pauses or stops, and
	 * initSeekBar or the Playing broadcast starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none. The bar is still set to that
					// value, which a SeekBar clamps to its minimum, and the text shows 0:00.
					if( currentPosition != -1 )
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Posting on the seek bar ties the repeat to that view's message queue; onStop
					// drops the seekBar field, but any runnable already posted still runs once.
					if( audioService.isPlaying() )
					{
						// We are playing... keep updating
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	// -----------------------------------------------------------------------------------
	//
	// Main activity entry points
	//
	// -----------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean handleSaveState = false;

		// The superclass creates the content view through the setContentView override, so every
		// findViewById below depends on this call coming first.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio63686_activity_title);

		// The music controls are a ViewStub inflated from R.layout.music_controls; if inflation
		// returns nothing, the stub is hidden so it takes no space.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}


		// Play, pause, other buttons
		if( playButton == null )
		{
			// The buttons are looked up only if unset, so references kept from earlier calls are
			// reused rather than searched for again.
			playButton = findViewById(R.id.play);
		}
		if( playButton != null )
		{
			playButton.setOnClickListener(this);
		}

		if( pauseButton == null )
		{
			pauseButton = findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = findViewById(R.id.prev);
		if( previousButton != null )
		{
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if( nextButton != null )
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if( shuffleButton != null )
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if( repeatButton != null )
		{
			repeatButton.setOnClickListener(this);
		}


		// The recycler view is required: a layout without R.id.recycler fails here with a
		// NullPointerException. Fixed size lets RecyclerView skip relayout when item content
		// changes.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// The theme id is resolved once per instance; later calls to onCreate on the same object
		// keep the first value.
		if( themeResourceId == THEME_RESOURCE_UNLOADED )
		{
			themeResourceId = ActivityResources.getThemeId(this);
		}

		// Restores the track-info dialog state, the status text and the refresh flags that
		// onSaveInstanceState wrote under the same keys.
		if( savedInstanceState != null )
		{
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// handleSaveState is true when a track info fetch was pending or the dialog was
			// visible; it is used below to avoid reusing a day-old saved playlist for that case.
			handleSaveState = (pendingTrackItem != null) ? true : showingTrackInfo;

			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A saved title is shown again at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null )
			{
				setTitleText(statusText);
			}

			// These flags carry the refresh progress across recreation, so a spinner that was
			// running before rotation starts again.
			startProgressOnReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A new instance never starts with a resume request pending.
		resumeRefresh = false;

		// Try to load the playlist...
		if( !Audio63686_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// No playlist held by the manager...
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio63686_track_types,
					R.array.Audio63686_track_files);
			// The manager is idle, so this instance decides how the playlist is obtained: an
			// expandable list is loaded from its saved file, and any other list is built directly
			// from the resource arrays.
			if( playlistExpandable )
			{
				// The age limit is 60 × 60 × 24 × 1000 = 86,400,000 ms, one day. It drops to 0
				// when a track info dialog is being restored, and loadPlaylist passes that limit
				// to the manager as MAX_AGE_MILLISECS.
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, unless restoring the track info
				loadPlaylist(
						((!showingTrackInfo && !handleSaveState)
									? (60L * 60L * 24L * 1000L) // a day
									: 0L));
			}
			else
			{
				// Just build straight out of the individual arrays...
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// The id is the same one expandPlaylist uses, so lists built either way compare as
				// having the same source.
				builder.id = "Audio63686/playlist_471224_433056_63686";
				builder = builder.fromResources(
									this,
									R.array.Audio63686_track_files,
									R.array.Audio63686_track_titles,
									R.array.Audio63686_track_descriptions,
									R.array.Audio63686_track_types);
				// The stored shuffle and repeat modes are copied in before build, so the new list
				// starts in the modes the user last chose.
				builder.creation = Playlist.PlaylistCreation.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();

				// refreshList creates the adapter on this first call and restores the saved scroll
				// position.
				playlist = builder.build();

				// And build the list view...
				refreshList();
			}
		}
		else
		{
			// The manager already holds a playlist
			if (savedInstanceState == null) {
				// Fresh instance...
				playlistExpandable =
						Playlist.isExpandable(
							this,
							R.array.Audio63686_track_types,
							R.array.Audio63686_track_files);
				// The manager already holds a playlist, so nothing is loaded here. A fresh
				// instance only works out whether the refresh action should appear, and the result
				// arrives through the playlist broadcasts.
				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress shows the refresh progress; startRefreshing records
			// the request if the menu does not exist yet.
			if( Audio63686_PlaylistManager.isExpanding(this) )
			{
				startRefreshing();
			}
		}

		// Media volume...
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is loaded into the content ad layout found in the activity's view.
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		// Check and store display rotation...
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null; in that case displayRotation stays -1.
		if( display != null )
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the primary color from the toolbar theme until a swatch
		// arrives in onToolbarSwatchReady.
		applyToolbarColors(-1);

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded when the activity comes back into view; fixed
		// lists keep their state.
		if( !playlistExpandable ) return;

		AdHelper.refresh();

		// The manager's status decides the action: EXPANDED asks for a fresh expansion, SAVED
		// reloads the saved file with the one-day age limit, and any other status changes nothing.
		PlaylistStatus playlistStatus =
				Audio63686_PlaylistManager.readStatus(this);

		if( playlistStatus == PlaylistStatus.EXPANDED )
		{
			// The expanded playlist is available...
			expandPlaylist();
		}
		else if( playlistStatus == PlaylistStatus.SAVED )
		{
			loadPlaylist(60L * 60L * 24L * 1000L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match the reads in onCreate, which is where the whole restore
		// happens.
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved as its item, so the recreated activity knows it had a
		// pending track info request.
		if( pendingTrackItem != null )
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored trackInfoScrollY is kept and not written.
		if( showingTrackInfo &&
				trackInfoView != null )
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if( view != null )
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Now the pre-formatted info fields
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saving these flags keeps the refresh spinner and menu item consistent after a
		// configuration change.
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		// Got everything we need in onCreate()
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming pause as part of a configuration change; onPause clears the mark again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The first visible row and the current track are stored on every pause, so refreshList
		// can restore the scroll position later.
		savePosition();
		configRetained = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read on each start so a change made in the preferences applies the
		// next time the screen is shown.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the player service...
		if( ! serviceBound &&
				! serviceStarting )
		{
			// serviceStarting is set before bindService so a second onStart before the connection
			// arrives does not bind twice.
			serviceStarting = true;

			Intent intent;
			// Explicit intent to AudioService with the START action; PLAYER_TYPE is passed as 0
			// regardless of the playerType field.
			intent = new Intent(
					"com.mivorio.dev433056.app471224.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected is
			// called once it is ready.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receives the player's state, now-playing text, position, track and error broadcasts; all
		// are ignored unless the service is playing this activity's list.
		if( audioServiceReceiver == null )
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.ERROR");
			// The default category is added to the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Each receiver is created and registered only when its field is null, so repeated
			// onStart calls never register twice.
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Receives the result of SetRingtoneService; both actions are accepted and currently
		// handled with no effect.
		if( ringtoneReceiver == null )
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev433056.app471224.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receives the results of load, expand and save requests sent to
		// Audio63686_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
		if( playlistReceiver == null )
		{
			IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The service is usually not bound yet at this point, so the bar ends up disabled until
		// onServiceConnected calls initSeekBar again.
		initSeekBar();
	}

	private void savePosition()
	{
		if( layoutManager != null )
		{
			// Only a fully visible row counts. NO_POSITION, for example with an empty list, is
			// stored as row 0.
			int firstVisible =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if( firstVisible ==
					RecyclerView.NO_POSITION )
			{
				firstVisible = 0;
			}

			// getPreferences uses a file private to this activity, separate from the PREFS_NAME
			// file used for the modes.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if( editor != null )
				{
					editor.putInt(PREF_CURRENT_LIST_INDEX, firstVisible);
					if( playlist != null )
					{
						editor.putString(PREF_CURRENT_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}

					// commit writes synchronously before onPause returns, so the values are on
					// disk even if the process is then killed.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when no save or expansion is already running in the manager,
		// which avoids overlapping writes of the same file.
		if( playlistExpandable &&
				!Audio63686_PlaylistManager.isSavingOrExpanding(this) )
		{
			savePlaylist();
		}

		// cancel(true) may interrupt the background loop, and the loop also checks isCancelled()
		// on each item.
		if( cacheTask != null )
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if( serviceBound || serviceStarting )
		{
			// A bind still pending, or one whose service disconnected, is undone too, and
			// serviceStarting is reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Player service (receiver)
		if (audioServiceReceiver != null) {
			// Unregistering with the same instance that was registered; the null check keeps a
			// second onStop from throwing.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Ringtone service (receiver)
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Playlist manager (receiver)
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references forces the setters and initSeekBar to look the views up again,
		// and a null titleView lets initSeekBar refresh the title.
		titleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears the pending start, so a stopped screen shows no
		// progress.
		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running track info task is cancelled so its callback does not try to show a dialog on
		// a destroyed activity.
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The service reference is only dropped here; the binding itself was already released in
		// onStop.
		pendingTrackItem = null;

		// release the player service
		audioService = null;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio63686_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper whether the parent is reachable, passing "material" as the key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchHexRGB, int titleHexRGB)
	{
		// -1 means no swatch was found. The colors are still reapplied with the given title color.
		if( swatchHexRGB != -1 )
		{
			toolbarColor = swatchHexRGB;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// The title color becomes the active tint for the controls; -1 falls back to the theme
		// color.
		applyToolbarColors(titleHexRGB);
	}

	/*
	 *	Color the player controls; -1 takes the color from the toolbar theme.
	 */
	private void applyToolbarColors(int color)
	{
		// With -1, the active color becomes the primary color of a context themed with
		// R.attr.toolbar_theme; if that attribute resolves to 0, the previous active color is
		// kept.
		if( color == -1 )
		{
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if( toolbarTheme != 0 )
			{
				activeColor = ThemeAttributes.getPrimaryColor(
						ThemeAttributes.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = color;
		}

		// The inactive color is derived from the toolbar theme's secondary color, given the active
		// color; without a toolbar theme it equals the active color, so the indicators look the
		// same in both states.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if( toolbarTheme != 0 )
		{
			inactiveColor = ThemeAttributes.getSecondaryColor(
					ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Each control is tinted only if present, since the inflated music controls layout may
		// lack some of the ids.
		ImageView playView = findViewById(R.id.play);
		if( playView != null )
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if( pauseView != null )
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if( trackTitle != null )
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if( timeCurrent != null )
		{
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if( prevView != null )
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if( nextView != null )
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator repaint them when the mode is not the default.
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if( shuffleView != null )
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if( repeatView != null )
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if( timeTotal != null )
		{
			timeTotal.setTextColor(activeColor);
		}
	}


	//
	// Menus and context menus
	//

	/**
	 * Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items are removed from the inflated menu instead of being added conditionally.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is allowed, the share item is pinned to the action bar with its own icon;
		// otherwise it is removed.
		if( allowShareMenu )
		{
			MenuItem shareMenu = menu.findItem(R.id.share);
			if( shareMenu != null )
			{
				shareMenu.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item survives only for expandable playlists. A refresh start requested
		// before the menu existed runs now that the item exists.
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshing();
			}
		}
		else
		{
			// Clearing the reference makes startRefreshing fall back to recording the request in
			// startProgressOnReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		// The superclass overload receives the inflater with false as the third argument, and its
		// result is returned.
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return(result);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked radio item always matches the stored mode
		// and not the last click.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if( shuffleItem != null )
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if( subMenu != null )
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem checkedItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if( checkedItem != null )
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if( repeatItem != null )
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if( subMenu != null )
			{
				int checkedId;
				// The repeat mode comes from preferences; an unexpected value checks the off item.
				switch( getRepeatMode() )
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if( checkedItem != null )
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context menu
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int location) {
		// Entries are added only for a valid row. Each gets the row index as its item id and the
		// action constant as its group id, which onContextItemSelected decodes.
		if( playlist != null &&
				playlist.isValidIndex(location) )
		{

			// Track info
			AudioItem item = playlist.getItem(location);
			// A null item still gets a menu, with a generic header and no track info entry.
			if( item != null )
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ITEM_TRACK_INFO,
						location,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone
			if( allowRingtone && hasTelephony() )
			{
				// The ringtone entry is offered only on devices with a phone radio, according to
				// hasTelephony.
				menu.add(MENU_ITEM_RINGTONE,
						location,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			// Notification sound
			if( allowNotificationSound )
			{
				menu.add(MENU_ITEM_NOTIFICATION_SOUND,
						location,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			// Alarm sound
			if( allowAlarmSound )
			{
				menu.add(MENU_ITEM_ALARM_SOUND,
						location,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			// Share...
			if( allowShare )
			{
				// Share builds its text from the row's item, not from the track currently playing.
				menu.add(MENU_ITEM_SHARE,
						location,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
			// The text is built in three tiers: the service's now-playing text plus the remote
			// uri, or the playlist's current item, or the app name.
			case R.id.share:
				{
					// Example: now-playing "Song" on a remote item gives listening_to("Song"),
					// then a space, then the item's uri. A local item gives only the first part.
					String sharePrompt = "";
					if( audioService != null &&
						audioService.isPrepared() )
					{
						// Preferred title comes from service
						String nowPlaying = audioService.getNowPlayingText();
						// The no_track placeholder is not shared as a title.
						if( nowPlaying != null &&
								nowPlaying.length() > 0 &&
								!nowPlaying.equals(getString(R.string.no_track)) )
						{
							sharePrompt =
									getString(R.string.listening_to, nowPlaying);
						}
						// But add URL if the service has one...
						AudioItem serviceItem = audioService.getCurrentItem();
						if( serviceItem != null &&
							serviceItem.isRemote() )
						{
							if( sharePrompt.length() > 0 )
							{
								sharePrompt += " ";
							}
							sharePrompt += serviceItem.uri;
						}
					}
					else if( playlist != null &&
						playlist.getCurrentIndex() != -1 )
					{
						// Use title from current track...
						sharePrompt = buildNowPlayingText(playlist.getCurrentItem());
					}

					// An empty prompt at this point falls back to listening_to with the app name,
					// so the share intent never carries empty text.
					if( sharePrompt.length() == 0 )
					{
						sharePrompt =
								getString(R.string.listening_to, ActivityResources.getAppName(Audio63686.this, themeResourceId));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							sharePrompt);
					startActivity(shareIntent);
				}
				handled = true;
				break;
			// Stop goes to the service as a startService intent carrying its stop action, not as a
			// direct method call.
			case R.id.stop:
				// Stop selected from menu
				if( audioService != null )
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, Audio63686.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Only available if the playlist is expandable
				savePosition();
				// The scroll position is saved first so refreshList can restore it once the
				// expanded list arrives.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them after the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat items act only when a playlist exists; otherwise the superclass gets the
			// click.
			case R.id.repeat_mode_off:
				if( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This handler always answers that there is no current track; it does not scroll the
			// list.
			case R.id.goto_current_track:
				Toast.makeText(Audio63686.this, R.string.no_current_track, Toast.LENGTH_LONG).
						show();
				handled = true;
				break;
			default:
				break;
		}

		// Any id not handled above is passed to the superclass, which returns its own result.
		if( !handled )
		{
			handled = super.onOptionsItemSelected(item);
		}

		return(handled);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void refreshList()
	{
		if( recyclerView != null )
		{
			// The adapter is created on the first call with this activity as its listeners, and
			// later calls only swap in the current playlist.
			if( recyclerView.getAdapter() == null )
			{
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio63686));
			}
			else
			{
				PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position...
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			// The row saved by savePosition is scrolled to whenever the list is refreshed; it
			// defaults to row 0.
			if( settings != null )
			{
				int topIndex =
						settings.getInt(PREF_CURRENT_LIST_INDEX, 0);
				if( layoutManager != null )
				{
					layoutManager.scrollToPosition(topIndex);
				}
			}

			// A pending resume starts track 0 only when the service is stopped, or paused on a
			// different list. It is cleared either way.
			if( resumeRefresh &&
					playlist != null &&
					audioService != null )
			{
				boolean playingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if( audioService.isStopped() ||
						(audioService.isPaused() && !playingPlaylist) )
				{
					// stopped, or paused on a different
					// playlist... start this one...
					playTrack(0);
				}
				resumeRefresh = false;
			}

		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// The stored name wins. The fallback chain below runs only if no preferences object is
		// returned, because getString always supplies SEQUENTIAL as its default.
		SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( settings != null )
		{
			String shuffleModeString =
					settings.getString(
							PREF_SHUFFLE_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name());

			// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
			// name.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		if( shuffleMode == null )
		{
			if( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return(shuffleMode);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		Playlist servicePlaylist;

		// The activity's list is reshuffled each time shuffle is switched on; switching it off
		// leaves the current order.
		if( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		// The service list is updated too, so the mode applies to what is playing, not only to
		// what is displayed.
		if( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when it does not hold the same tracks as the
			// activity's list, or when the activity has no list. A list already shuffled above is
			// not shuffled a second time.
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					((playlist == null) ? true : !servicePlaylist.hasSameTracks(playlist)) )
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				// The mode is stored by enum name so getShuffleMode can read it back with valueOf.
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and stay silent; only the indicator button supplies toast
		// text.
		if( toastText != null &&
				toastText.length() > 0 )
		{
			showToast(toastText);
		}
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator =
				findViewById(R.id.indicator_shuffle);

		if( shuffleIndicator != null )
		{
			// SHUFFLE only changes the tint and keeps the current drawable. Any other mode resets
			// the drawable and uses the inactive tint.
			switch( shuffleMode )
			{
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( settings != null )
		{
			String repeatModeString =
					settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		// As with shuffle, this fallback runs only when no preferences object is returned.
		if( repeatMode == null )
		{
			if( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return(repeatMode);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The service receives the mode through its setter, and the activity's list gets it
		// directly.
		if( audioService != null )
		{
			audioService.setRepeatMode(repeatMode);
		}

		if( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				// Stored so new instances and onPrepareOptionsMenu see the same mode.
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if( toastText != null &&
				toastText.length() > 0 )
		{
			showToast(toastText);
		}
	}

	/*
	 *	We show the REPEAT_ALL and REPEAT_ONE icons...
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

		if( repeatIndicator != null )
		{
			// OFF uses the plain repeat icon with the inactive tint. ONE_TRACK switches to the
			// repeat-one icon, and ALL_TRACKS keeps the plain icon; both use the active tint.
			switch( repeatMode )
			{
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// Each setColorFilter call replaces the previous filter, so the active-color call
				// is the one that stays.
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private void savePlaylist()
	{
		Intent saveIntent =
				new Intent(
						"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.action.SAVE",
						null,
						Audio63686.this,
						Audio63686_PlaylistManager.class);
		// The intent carries only the file name; the playlist itself goes to the manager through
		// the static setPlaylist just before the service starts.
		saveIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME",
				"Audio63686_playlist.json");
		// The static playlist must be set before startService, because the save runs against
		// whatever list the manager holds.
		Audio63686_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	private void expandPlaylist()
	{
		// Ask for expansion of the limited/saved playlist
		Intent expandIntent =
			new Intent(
					"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.action.EXPAND",
					null,
					getApplicationContext(),
					Audio63686_PlaylistManager.class);
		// A seed list with the shared id and the stored modes is placed in the manager; the track
		// data comes from the resource ids added to the intent.
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);

		builder.id = "Audio63686/playlist_471224_433056_63686";
		builder.creation = Playlist.PlaylistCreation.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio63686_PlaylistManager.setPlaylist(builder.build());

		// The intent passes resource ids rather than arrays, so the files, titles, descriptions
		// and types are read from resources.
		expandIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio63686_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio63686_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio63686_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio63686_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME",
				"Audio63686_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the result, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		expandIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast handled in
		// PlaylistManagerReceiver.
		startService(expandIntent);

		// Shows the refresh spinner, or records the request until the menu exists.
		startRefreshing();
	}

	private void loadPlaylist(long ageAllowed)
	{
		Intent loadIntent =
				new Intent(
						"com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.action.LOAD",
						null,
						Audio63686.this,
						Audio63686_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME",
				"Audio63686_playlist.json");
		// Maximum age of the saved file, in milliseconds; onCreate passes one day or 0, and
		// onRestart passes one day.
		loadIntent.putExtra(
				"com.mivorio.dev433056.app471224.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageAllowed);
		// Success comes back as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver fall back
		// to expandPlaylist.
		startService(loadIntent);
	}

	private void startRefreshing()
	{
		// Expanding the action view shows the progress indicator; with no menu item yet, the
		// request is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}

	private void stopRefreshing()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in either case, so a stop that arrives before the menu exists cancels the
		// deferred start too.
		startProgressOnReady = false;
	}

	//
	// Play/stop indicator, etc
	//

	private void startBlinking()
	{
		// BlinkTimer drives the titleBlinker runnable, which toggles the elapsed-time view.
		if( titleBlinker != null )
		{
			titleBlinker.start();
		}
	}

	private void stopBlinking()
	{
		// Nothing happens when the time view has not been looked up, because the view has to be
		// made visible again after the timer stops.
		if( titleBlinker != null && currentTimeView != null )
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if( seekBar == null )
		{
			// The bar is looked up lazily because onStop clears the field.
			seekBar = findViewById(R.id.seekbar);
		}
		if( seekBar != null )
		{
			seekBar.setProgress(0);
		}
		// The time text is reset even if the seek bar itself is missing.
		setCurrentTimeText("0:00");
	}

	/*
	 *	Look up the seek bar, then set the max and progress, and start the update timer if
	 * 	playing.
	 */
	private void initSeekBar()
	{
		// The bar is looked up again on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);

		if( seekBar != null )
		{
			// The bar is enabled only when the service is playing this activity's list; otherwise
			// it is disabled so dragging cannot seek another list.
			if( audioService != null &&
					isPlayingPlaylist() )
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The range equals the service's duration, so progress values are in the same
					// units as getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only after titleView was cleared, by onStop or
					// playTrack, which keeps a title set by a broadcast from being overwritten.
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					// -1 means no position, which is shown as 0 and 0:00; a total of -1 is handled
					// the same way below.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// The duration is fetched again rather than reused from setMax.
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTimeText(TimeFormatter.format(total));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// The one-second poll starts only while playing. A paused track is not polled,
					// and a later Playing broadcast calls this method again.
					if( audioService.isPlaying() )
					{
						// We are playing... keep updating
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					// An unprepared service has no duration, so only the progress is reset.
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. Programmatic progress updates from the poll or
						// broadcasts must not seek, or playback would jump to the position it just
						// reported.
						if (fromUser && audioService != null)
						{
							// The seek reaches the service only if its list is ours; the time text
							// follows the thumb in any case.
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// No action
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// No action
					}
				});

				// Start / stop display
				updatePlayPauseButtons(audioService.isPlaying());

			}
			else
			{
				// Disabled while no service is bound or the service plays another list.
				seekBar.setEnabled(false);
			}

		}
	}

	private boolean isPlayingPlaylist()
	{
		boolean result = false;

		if( audioService != null &&
			playlist != null )
		{
			// The lists match when hasSameSource says they come from the same source; the check
			// does not need them to be the same object.
			result = (playlist.hasSameSource(audioService.getPlaylist()));
		}

		return(result);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing is shown only when the service is playing this activity's list; playback of
		// another list shows the play button.
		if( isPlaying )
		{
			// Only shown as playing if we are showing the
			// current playlist
			if( isPlayingPlaylist() )
			{
				isPlaying = true;
			}
			else
			{
				isPlaying = false;
			}
		}
		else
		{
			isPlaying = false;
		}


		// Play
		if( playButton == null )
		{
			// The buttons are looked up again if onCreate ran before the stub was inflated or the
			// fields were never set.
			playButton = findViewById(R.id.play);
		}
		if( playButton != null )
		{
			if( isPlaying )
			{
				// Exactly one of play and pause is visible at a time, with GONE removing the other
				// from the layout.
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause
		if( pauseButton == null )
		{
			pauseButton = findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			if( isPlaying )
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The time and title setters look up their view lazily and ignore a missing view.
	 */
	private void setTotalTimeText(String text)
	{
		if( totalTimeView == null )
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if( totalTimeView != null )
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if( currentTimeView == null )
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if( currentTimeView != null )
		{
			currentTimeView.setText(text);
		}
	}

	private void setTitleText(String text)
	{
		// statusText is updated even when the view is missing, so the saved instance state and the
		// stop logic still see the latest title.
		statusText = text;
		if( titleView == null )
		{
			titleView = findViewById(R.id.track_title);
		}
		if( titleView != null )
		{
			titleView.setText(text);
		}
	}


	//
	// Click to play an item
	//

	@Override
	public void onClick(View v) {

		// A null view is ignored.
		if( v == null )
		{
			return;
		}

		// Controls are told apart by view id because this activity is the single listener for all
		// of them.
		int viewId = v.getId();
		if( viewId == R.id.play )
		{
			// Play does nothing until the service is bound, since the service itself supplies the
			// play action and class.
			if( audioService != null )
			{

				// Play always hands this list to the service and resets its resume position.
				audioService.setPlaylist(playlist);
				// Any resume position left over from earlier playback is discarded, so the track
				// starts from its beginning.
				audioService.resumePosition = 0;

				Intent serviceIntent =
						new Intent(
							audioService.getPlayAction(),
							null,
							Audio63686.this,
							audioService.getClass());
				// The track index is the list's current index, or 0 when there is no playlist.
				serviceIntent.putExtra(
					"com.mivorio.dev433056.app471224.extra.TRACK_INDEX",
					((playlist != null) ? playlist.getCurrentIndex() : 0));
				// PLAYER_TYPE is sent as 0, as in onStart.
				serviceIntent.putExtra(
						"com.mivorio.dev433056.app471224.extra.PLAYER_TYPE",
						0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();

			}
		}
		else if( viewId == R.id.pause )
		{
			if (audioService != null)
			{
				// Pause is sent as a service intent; the Paused broadcast then switches the
				// buttons and starts blinking.
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, Audio63686.this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if( viewId == R.id.stop )
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, Audio63686.this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if( viewId == R.id.prev )
		{
			// While this list is the one playing, previous is sent to the service; otherwise only
			// the list selection moves and the rows are redrawn, without starting playback.
			if( isPlayingPlaylist() )
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getRewindAction(),
							null, Audio63686.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else
			{
				// With no service playing this list, previous() only changes the list's current
				// index.
				if( playlist != null )
				{
					playlist.previous();

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if( adapter != null )
					{
						// A full redraw is used because the highlighted row moved.
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio63686.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
							show();
				}
			}
		}
		else if( viewId == R.id.next )
		{
			// Next mirrors previous: a skip to the service, or a manual move of the list's current
			// index.
			if( isPlayingPlaylist() )
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getSkipAction(),
							null, Audio63686.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else
			{
				if( playlist != null )
				{
					// The MANUAL trigger passes the cause of the move to moveNext, as opposed to
					// an automatic advance at the end of a track.
					playlist.moveNext(Playlist.PlaylistTrigger.MANUAL);

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio63686.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
							show();
				}
			}
		}
		else if( viewId ==
				R.id.indicator_shuffle )
		{
			// Toggle shuffle

			if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				// The button toggles between SEQUENTIAL and SHUFFLE using the stored mode, and a
				// toast names the new state.
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if( viewId ==
				R.id.indicator_repeat )
		{
			// Cycle the repeat mode...
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			// Each press advances the mode in a cycle: OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF, with a toast for each step.
			switch( currentRepeatMode )
			{
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}


	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if( position >= 0 )
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();

		}
	}

	private static String getEventName()
	{
		// "Audio".toLowerCase() + "_event" gives "audio_event".
		return("Audio".toLowerCase() + "_event");
	}

	/*
	 *	Select a track and start the player service on it
	 */
	private void playTrack(int trackIndex)
	{
		AudioItem itemToPlay = null;

		if( playlist != null )
		{
			// The list index is set before the item is fetched, so the list and the service agree
			// on the current track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		if( adapter != null )
		{
			// The item is fetched through the adapter; without an adapter or an item at that
			// index, nothing is sent to the service.
			itemToPlay = adapter.getItem(trackIndex);
		}

		if( itemToPlay != null )
		{
			// Playback needs a bound service. With none, only the list selection changes.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoAdvance(false);

				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null, Audio63686.this, audioService.getClass());
				// TRACK_INDEX tells the service which entry of the list just handed over to play.
				serviceIntent.putExtra("com.mivorio.dev433056.app471224.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);

				// Force a refresh of the title, and bind to the service for seek updates.
				titleView = null;
				// If the binding is not live, the play intent is reused to bind, and
				// onServiceConnected then syncs the list. Otherwise the seek bar is refreshed
				// right away.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					initSeekBar();
				}
			}
		}
	}

	/*
	 *	Hand a newly loaded playlist to the player service, keeping its current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Example: the service plays index 3, item X, and the new list holds X at index 5.
		// getItem(3) is not X, so indexOf finds 5 and the new list's current index becomes 5.
		if( audioService != null && newPlaylist != null )
		{
			Playlist serviceList = audioService.getPlaylist();
			// With no service list, the new list is handed over without any index adjustment.
			if( serviceList != null )
			{
				Playlist.checkState();
				// The index is carried over only when the service's list differs from the
				// activity's list by isSameAs.
				if( !serviceList.isSameAs(playlist) )
				{
					if( !serviceList.hasSameSource(newPlaylist) )
					{
						// If the service plays a list from another source, the method returns
						// without replacing it, so playback of another list continues untouched.
						return;
					}
					// The service's index is trusted only when the new list holds the service's
					// current item at that same index.
					int currentTrack = serviceList.getCurrentIndex();
					// The service's index counts only if the new list holds the item the service
					// is playing there. Otherwise the item is looked up in the new list, first by
					// equality and then by uri.
					if( currentTrack == -1 ||
							!AudioItem.areEqual(
								newPlaylist.getItem(currentTrack),
								audioService.getCurrentItem()) )
					{
						// Find the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						// The item is looked up in the new list first by equality, then by uri; a
						// service with no current item gives -1.
						if( currentItem != null )
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index as
					// it was.
					if( newPlaylist.isValidIndex(currentTrack) )
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The playback state is copied from the service so the new list records whether
				// its track is playing, paused or stopped.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// The list is handed over and the resume position reset, so the service continues with
			// the new object but does not jump to a saved position.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the manager's broadcasts: LOADED and EXPANDED replace the playlist, NOT_LOADED falls
	 * back to expansion, and ERROR may end the refresh progress.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// requireRenewPlaylist stays true only when a service exists and has no list, or a
			// list from the same source as the current one.
			boolean requireRenewPlaylist = true;
			PlaylistStatus status;

			// The playlist arrives through Audio63686_PlaylistManager.getPlaylist(), not through
			// the broadcast intent.
			if( "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// No service, or a service playing another source, means the service is not given
				// the loaded list.
				if( audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().hasSameSource(playlist)) )
				{
					requireRenewPlaylist = false;
				}

				// Remember modes set prior to loading
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read before the loaded list replaces the current one, and they
				// overwrite whatever modes the saved file held.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
						Audio63686_PlaylistManager.getPlaylist();
				// A null list from the manager leaves the current list, the adapter and the
				// service untouched.
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the list is redrawn, so the current track index
					// is already adjusted when the rows are built.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back at once, so the saved file matches the modes
					// just applied.
					savePlaylist();

					// requireRenewPlaylist is true only when audioService was non-null above, so
					// this dereference has already been checked.
					if (requireRenewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// The seek bar is reinitialised against the new list, since isPlayingPlaylist
					// compares sources with the replaced object.
					initSeekBar();

					// A paused service playing this list makes the time view blink, as the Paused
					// broadcast would.
					if( audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						startBlinking();
					}
				}
			}
			else if( "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				/*
				 *	Load failed... send for the expanded playlist
				 */
				expandPlaylist();
			}
			else if( "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{

				// Same handling as LOADED, except that saving is left to the manager's
				// SAVE_AFTER_EXPANDING step.
				if( audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().hasSameSource(playlist)) )
				{
					requireRenewPlaylist = false;
				}

				// Remember modes set prior to loading
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The stored modes again override the expanded list's own modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Playlist expanded...
				Playlist loadedPlaylist =
						Audio63686_PlaylistManager.getPlaylist();
				// Even when no list comes back, the refresh progress below is still stopped.
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The expanded list reaches the service only under the same condition as for a
					// loaded list.
					if (requireRenewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Stop the refresh progress indicator
				stopRefreshing();
			}
			else if( "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
				// Nothing to do
			}
			else if( "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// The status extra is a PlaylistStatus name; valueOf throws
				// IllegalArgumentException on any other string.
				String statusString = intent.getStringExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.STATUS");
				if( statusString != null )
				{
					status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING stops the progress; other error statuses leave the
					// spinner as it is.
					switch( status )
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}

			}
		}
	}


	//
	//	Save item as ringtone, notification or alarm sound...
	//

	/**
	 * Context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// true is returned for every handled group; the default case returns the superclass result
		// directly.
		boolean result = true;

		// The item id encodes the row number of the list entry...
		int position = item.getItemId();
		// getItemId() is the list row that onCreateItemContextMenu stored, and getGroupId() picks the
		// action. Only ids that are not -1 reach the switch.
		if( position != -1 )
		{
			// The group id picks the action, and the item id is the row position it acts on.
			int typeId =
					item.getGroupId();

			switch( typeId )
			{
				// Each sound type first needs permission to write system settings. If that is
				// missing, the user goes through the settings screen, and onActivityResult resumes
				// the storage-permission step.
				case MENU_ITEM_RINGTONE:
					if( allowRingtone )
					{
						// canWriteSettings is always true below API 23, so older devices go
						// straight to the storage check.
						if( canWriteSettings() )
						{
							requestStorageAndSave(
									MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
									position);
						}
						else
						{
							requestWriteSettingsAndSave(
									MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
									position);
						}
					}
					break;

				case MENU_ITEM_NOTIFICATION_SOUND:
					if( allowNotificationSound )
					{
						if( canWriteSettings() )
						{
							requestStorageAndSave(
									MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATIONS_SOUND,
									position);
						}
						else
						{
							requestWriteSettingsAndSave(
									MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATIONS_SOUND,
									position);
						}
					}
					break;

				case MENU_ITEM_ALARM_SOUND:
					if( allowAlarmSound )
					{
						if( canWriteSettings() )
						{
							requestStorageAndSave(
									MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									position);
						}
						else
						{
							requestWriteSettingsAndSave(
									MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									position);
						}
					}
					break;

				// The share text comes from the chosen row's item. Errors are shown as toasts and
				// no intent is started.
				case MENU_ITEM_SHARE:
					if( allowShare )
					{
						Intent intent = null;

						if( playlist != null )
						{
							AudioItem shareItem = playlist.getItem(position);
							if( shareItem != null )
							{
								// Share action...
								String sharePrompt = buildNowPlayingText(shareItem);

								if( sharePrompt.length() == 0 )
								{
									sharePrompt =
											getString(R.string.listening_to, ActivityResources.getAppName(Audio63686.this, themeResourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										sharePrompt);
							}
							else
							{
								Toast.makeText(Audio63686.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
										show();
							}
						}
						else
						{
							Toast.makeText(Audio63686.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
									show();
						}

						if( intent != null )
						{
							startActivity(intent);
						}
					}
					break;

				// Choosing track info records the item and shows the progress dialog, and
				// onPrepareDialog then starts the fetch that matches the item type.
				case MENU_ITEM_TRACK_INFO:
				{
					AudioItem trackInfoItem = null;
					if( playlist != null )
					{
						trackInfoItem = playlist.getItem(position);
					}
					if( trackInfoItem != null )
					{
						// The result of isLiveStream() is not used here; the type check that picks
						// a task happens in onPrepareDialog.
						trackInfoItem.type.isLiveStream();
						// Start fetching the info...
						pendingTrackItem = trackInfoItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
					break;
				}

				// Download and play, with AUTOPLAY true. Live streams and items that cannot be
				// cached are skipped without a message.
				case MENU_ITEM_CACHE: // Download and Play
				{
					if (playlist == null) {
						break;
					}
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}
					if (audioItem.isCacheable() &&
							!audioItem.type.isLiveStream())
					{
						// A bound cache service is called directly; otherwise the same request
						// goes to AudioCacheService as a DOWNLOAD intent with the uri and autoplay
						// flag.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent intent =
									new Intent(
											"com.mivorio.dev433056.app471224.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();

					}
					break;
				}

				// Download only, with AUTOPLAY false; otherwise the same path as MENU_ITEM_CACHE.
				case MENU_ITEM_DOWNLOAD_TO_CACHE: // Download
				{
					if (playlist == null) {
						break;
					}
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}
					if (audioItem.isCacheable() &&
							!audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(
									audioItem.uri,
									false,
									false);
						}
						else
						{
							Intent intent =
									new Intent(
											"com.mivorio.dev433056.app471224.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}

				case MENU_ITEM_REMOVE_FROM_CACHE:
				{
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if (playlist == null || cacheService == null)
					{
						break;
					}
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}
					cacheService.cancelDownload(audioItem.uri);
					break;
				}

				// Restart and play both call playTrack, which resets the resume position to 0.
				case MENU_ITEM_RESTART:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();

					break;

				case MENU_ITEM_PLAY:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();

					break;

				// Pause is sent only when the row is the current track of the list the service is
				// playing; any other row is ignored.
				case MENU_ITEM_PAUSE:
					if (audioService != null &&
							playlist != null)
					{
						// Only pause if the row is the service's current track
						if (playlist.hasSameSource(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position))
						{
							audioService.resumePosition = 0;
							audioService.setAutoAdvance(false);

							Intent serviceIntent =
									new Intent(audioService.getPauseAction(),
											null, Audio63686.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;

				// Stop follows the same rule as pause.
				case MENU_ITEM_STOP:
					if (audioService != null &&
							playlist != null)
					{
						if (playlist.hasSameSource(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position))
						{
							audioService.resumePosition = 0;
							audioService.setAutoAdvance(false);
							Intent serviceIntent =
									new Intent(audioService.getStopAction(),
											null, Audio63686.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;

				// Resets the row's playback position: the service seeks to 0 when the row is
				// playing, and the cache service's stored progress for the uri is set to 0.
				case MENU_ITEM_UPDATE_POSITION_TO_HERE:
					if (audioService != null &&
							playlist != null)
					{
						// updateService first means this row is playing; it also becomes true when
						// the cache entry was reset, so either change triggers a redraw.
						boolean updateService =
								(playlist.hasSameSource(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position));
						if (updateService)
						{
							audioService.resumePosition = 0;
							audioService.setAutoAdvance(false);
							audioService.seekTo(0);
						}
						if (cacheService != null)
						{
							// The uri is read by position from the playlist.
							String uri = playlist.getItemUri(position);
							cacheService.setProgress(uri, 0);
							updateService = true;
						}
						if (updateService)
						{
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletion goes to the bound cache service or, if none is bound, to
				// AudioCacheService as a DELETE intent.
				case MENU_ITEM_DELETE_FROM_CACHE:
				{
					if (playlist == null) {
						break;
					}
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}
					if (cacheService != null)
					{
						cacheService.deleteFile(audioItem.uri);
					}
					else
					{
						Intent intent =
								new Intent(
										"com.mivorio.dev433056.app471224.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
						intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					break;
				}

				// Unknown groups are passed to the superclass, whose result is returned as is.
				default:
					return super.onContextItemSelected(item);
			}

		}
		else
		{
			// An item id of -1 does not come from this activity's row menu, so the superclass
			// handles it.
			result = super.onContextItemSelected(item);
		}

		return(result);
	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; a remote item then gets
	 * a space and its uri. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text;

		if( item != null )
		{
			text = item.title;
			// With no title, the uri stands in for it, and with no uri the inner text is empty.
			if( text != null && text.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The details in brackets are joined with ", " in the order artist, album, year,
				// skipping empty parts; with none of them, no brackets are added.
				if( hasArtist || hasAlbum || hasYear )
				{
					String details = text + " (";
					if( hasArtist )
					{
						details = details + artist;
						if( hasAlbum )
						{
							details = details + ", " + album;
						}
						if( hasYear )
						{
							details = details + ", " + year;
						}
					}
					else if( hasAlbum )
					{
						details = details + album;
						if( hasYear )
						{
							details = details + ", " + year;
						}
					}
					else if( hasYear )
					{
						details = details + year;
					}
					text = details + ")";
				}

				// Only remote items append their uri, since a local uri would mean nothing to the
				// receiver of the share.
				if( item.isRemote() )
				{
					if( text.length() > 0 )
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if( uri != null && uri.length() > 0 )
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	private void setItemAs(final int position, final int type)
	{
		// Without mounted external storage, a toast names the sound type and nothing is started.
		String mediaStorage = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(mediaStorage)) {
			String errorMembers[] = { getTypeName(type) };
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, (Object[])errorMembers),
					Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (playlist != null)
		{
			AudioItem playItem = null;
			// An out-of-range position gives no item, which is reported as an error.
			if (playlist.isValidIndex(position))
			{
				playItem = playlist.getItem(position);
			}

			if (playItem != null)
			{
				// Live streams cannot be saved as a sound, and the toast names the sound type.
				if (!playItem.type.isLiveStream())
				{
					// A ringtone needs a phone radio; notification and alarm sounds are allowed on
					// any device.
					if (hasTelephony() ||
							type != RingtoneManager.TYPE_RINGTONE)
					{
						// The item, the list folder and the RingtoneManager type go to
						// SetRingtoneService, which reports back through SetRingtoneReceiver.
						Intent intent = new Intent(Audio63686.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_ITEM", playItem);
						intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					String errorMembers[] = { getTypeName(type) };
					Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, (Object[])errorMembers),
								Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Returns the display name for the specified ringtone type.
	 * @param type The ringtone type constant.
	 * @return The ringtone name.
	 * @throws IllegalArgumentException If type is not RINGTONE, NOTIFICATION
	 *                                  or ALARM.
	 */
	private String getTypeName(int type)
	{
		String typeName;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	// -----------------------------------------------------------------------------------
	//
	// Toast helper
	//
	// -----------------------------------------------------------------------------------

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if( message != null &&
				message.length() > 0 )
		{
			// One Toast is created and reused, so a new message replaces the one on screen instead
			// of queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * Audio Cache Service Receiver
	 */

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Returns whether the application can write settings. In an API 23+
	 * environment, a special permission is required to do this.
	 * @return true if the app can write settings, false otherwise.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony;

		TelephonyManager telephony =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// getPhoneType() returning PHONE_TYPE_NONE is the only case treated as no telephony.
		if (telephony != null)
		{
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
			else
			{
				hasTelephony = true;
			}
		}
		else
		{
			// If the system returns no TelephonyManager, the device is treated as having
			// telephony.
			hasTelephony = true;
		}

		return hasTelephony;
	}

	private boolean isFileCached(String uri)
	{
		// Short-circuiting keeps getPath from being called without a bound cache service or with a
		// null or empty uri; the file must exist at the cache service's path for that uri.
		return cacheService != null &&
				uri != null &&
				uri.length() > 0 &&
				new File(cacheService.getPath(uri)).exists();
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Dismissal by back or outside touch goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsAndSave(
			int operation,
			int position)
	{
		// The operation and row are kept in fields because they have to outlive the settings
		// screen.
		pendingRequestCode = operation;
		pendingRingtoneType = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the system write-settings page for this package; its result
						// arrives in onActivityResult under MY_PERMISSIONS_SETTINGS.
						switch( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(
												android.provider
														.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri opens the settings page for this app's package
								// instead of the general list.
								Uri uri = Uri.parse(
										"package:com.mivorio.dev433056.app471224");
								intent.setData(uri);
								startActivityForResult(
										intent,
										MY_PERMISSIONS_SETTINGS);
								break;

							// Cancel, and any other button, clears the pending operation so a
							// later result cannot apply it.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Do nothing (cancel)...
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});

	}

	private void requestStorageAndSave(
			final int operation,
			int position)
	{
		// The row is stored first, because both the immediate branch and
		// onRequestPermissionsResult read it from the field.
		pendingRequestCode = operation;
		pendingRingtoneType = position;

		boolean shouldShowRationale;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		int permissionResult =
				ContextCompat.checkSelfPermission(
						Audio63686.this,
						permission);
		// Without the storage permission, the user sees either an explanation dialog or the system
		// request; the save then continues in onRequestPermissionsResult.
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {

			shouldShowRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(
							Audio63686.this,
							permission);
			// The rationale dialog asks for the permission only after OK, using pendingRequestCode
			// as the request code at that moment.
			if (shouldShowRationale) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio63686.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Do nothing (cancel)...
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else
			{
				// Without a rationale, the system prompt is shown directly, with the operation as
				// the request code.
				ActivityCompat.requestPermissions(
						Audio63686.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						operation);
			}

		} else {
			// Permission already granted
			switch (operation) {
				// With the permission already granted, the save runs at once: the operation code
				// picks the RingtoneManager type and the stored row is the position.
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setItemAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATIONS_SOUND:
					setItemAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setItemAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}


			// The pending fields are cleared after an immediate save, so nothing is left waiting.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// The request code picks the sound type. An empty grantResults array means the request was
		// cancelled, and nothing is saved.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATIONS_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}

		// Pending fields are cleared on every outcome, including unknown request codes handled by
		// the superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch( requestCode )
		{
			case MY_PERMISSIONS_SETTINGS:
				// Permission is checked again on return, because the result code from the settings
				// screen does not say whether it was granted.
				if( canWriteSettings() )
				{
					// With permission granted and a request pending, the storage-permission step
					// runs with the stored operation and row.
					if( pendingRequestCode != -1 &&
							pendingRingtoneType != -1 )
					{
						requestStorageAndSave(
								pendingRequestCode,
								pendingRingtoneType);
					}
				}
				else
				{
					// Without permission, the pending save is dropped.
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// ----------------------------------------------------------------------------------------
	//
	//  Track information dialog
	//
	// ----------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;

		// Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs
		// on every showDialog.
		switch (dialogId) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case DIALOG_TRACK_INFO:
				// Inflate XML for layout
				trackInfoView =
						LayoutInflater.from(Audio63686.this).inflate(R.layout.audio_track_info, null);

				dialog =
						new AlertDialog.Builder(Audio63686.this).setCancelable(true)
										.setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// OK and cancel both clear showingTrackInfo, so a
												// later recreation does not show the dialog again.
												showingTrackInfo = false;
											}
										})
										.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												showingTrackInfo = false;
											}
										})
										.create();

				// Called after the view exists, so the divider lines get the primary color.
				changeDialogColoursForTrackInfo();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				// An indeterminate progress dialog stands for the running fetch; the fetch itself
				// is started in onPrepareDialog.
				dialog = new ProgressDialog(Audio63686.this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);

				((ProgressDialog)dialog).setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling the dialog cancels the task and removes the dialog,
								// so the next showDialog creates and prepares a fresh one; with no
								// task running, cancel does nothing more.
								if( trackInfoTask != null )
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							}
						});
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return(dialog);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		// Both dialogs are prepared on every show, so reopening the track info dialog picks up the
		// latest fields.
		if (dialogId == DIALOG_TRACK_INFO) {
			// The fields are filled only while showingTrackInfo is set and the view exists.
			if( showingTrackInfo &&
					trackInfoView != null )
			{

				TextView textView;
				View view;

				textView = trackInfoView.findViewById(R.id.title_text);
				if( textView != null )
				{
					// An empty title is replaced by a placeholder string; the other fields are
					// hidden instead.
					if( trackInfoTitle != null &&
							trackInfoTitle.length() > 0 )
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				view = trackInfoView.findViewById(R.id.artist_heading);
				// Each optional field has a heading, a divider line and a text view, all shown or
				// all hidden together depending on whether the value is empty.
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if( trackInfoArtist != null &&
						trackInfoArtist.length() > 0 )
				{
					if( view != null )
					{
						view.setVisibility(View.VISIBLE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if( textView != null )
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( view != null )
					{
						view.setVisibility(View.GONE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if( trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0 )
				{
					if( view != null )
					{
						view.setVisibility(View.VISIBLE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if( textView != null )
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( view != null )
					{
						view.setVisibility(View.GONE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if( trackInfoYear != null &&
						trackInfoYear.length() > 0 )
				{
					if( view != null )
					{
						view.setVisibility(View.VISIBLE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if( textView != null )
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( view != null )
					{
						view.setVisibility(View.GONE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if( trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0 )
				{
					if( view != null )
					{
						view.setVisibility(View.VISIBLE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if( textView != null )
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( view != null )
					{
						view.setVisibility(View.GONE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				// The description is last and is the only field that also restores the scroll
				// offset.
				if( trackInfoDescription != null &&
						trackInfoDescription.length() > 0 )
				{
					if( view != null )
					{
						view.setVisibility(View.VISIBLE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if( textView != null )
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once would be clamped to the old content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if( scrollView != null )
						{
							scrollView.post(
									new Runnable () {
										@Override
										public void run () {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									} );
						}
					}
				}
				else
				{
					if( view != null )
					{
						view.setVisibility(View.GONE);
					}
					if( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

			}
		}
		else if( dialogId == DIALOG_TRACK_INFO_PROGRESS ) {

			// The item stored by the context menu picks the fetch: Shoutcast HTML for live
			// streams, file metadata for assets, a remote read for anything else.
			final AudioItem trackItem = pendingTrackItem;
			if( trackItem != null )
			{
				if( trackItem.type.isLiveStream() )
				{
					// A live stream whose uri equals lastTrackInfoHtml skips the HTML fetch and
					// shows the basic info at once.
					if( isDifferentFromLastHtml(trackItem.uri) )
					{
						pendingTrackItem = trackItem;
						// StreamInfoCallback calls back into this activity with the parsed stream
						// info.
						HtmlFetchTask shoutcastTask = new HtmlFetchTask(new StreamInfoCallback(this, trackItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(
							new String [] { trackItem.uri });
					}
					else
					{
						// The basic info is posted, not run, so it happens after this prepare call
						// returns.
						handler.post(new BasicTrackInfoRunnable(this, trackItem));
					}
				}
				else
				{
					// Items that are not live streams read their metadata through a
					// TrackDataListener bound to this activity and item.
					pendingTrackItem = trackItem;
					InfoListener infoListener = new TrackDataListener(this, trackItem);
					if( trackItem.isAsset() )
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try
						{
							String uri = trackItem.uri;
							// The playlist is null while a restored dialog waits for its list.
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder uses the uri alone.
							String path = (folder != null && !"".equals(folder))
									? folder + "/" + uri
									: uri;
							// openFd throws IOException for a missing or compressed asset, which
							// the catch below handles.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch( IOException ex )
						{
							// A failed open clears the fetch state and falls back to the basic
							// info.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if( handler != null )
							{
								handler.post(
										new BasicTrackInfoRunnable(this, trackItem));
							}
						}
					}
					else
					{
						// Any other item is read remotely by its uri.
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(
								new String [] { trackItem.uri });
					}
				}
			}
			else
			{
				// Nothing to fetch
				if( handler != null )
				{
					// With no item to fetch, the progress dialog is removed by a posted runnable,
					// after the current show call has finished.
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							});
				}
			}
		}
	}

	private boolean isDifferentFromLastHtml(String uri)
	{
		boolean different;

		// A null uri counts as not different, so a live stream with no uri goes down the basic
		// info path.
		different =
				((uri != null) &&
				!uri.equals(lastTrackInfoHtml));

		return(different);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// The fetch state is cleared before the UI work is posted, so the progress dialog's cancel
		// listener finds no task to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;
		if( handler != null )
		{
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							String newLine;

							// The progress dialog is removed first, then the info dialog is shown
							// from the fields set below.
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);

							// Compared by reference with ShoutcastInfo.empty(). Any other object
							// counts as fetched stream info.
							if( (shoutcastInfo != null) &&
									(shoutcastInfo !=
											ShoutcastInfo.empty()) )
							{
								// The platform line separator joins the lines of the title and the
								// stream statistics.
								newLine = System.getProperty("line.separator");

								// A non-empty stream title is added under the item title,
								// separated by a blank line.
								if( shoutcastInfo.getStreamTitle().length() > 0 )
								{
									trackInfoTitle =
											item.title + newLine + newLine +
											shoutcastInfo.getStreamTitle();
								}
								else
								{
									trackInfoTitle =
											item.title;
								}

								// Builds five lines: online or offline from status (any non-zero
								// value is online), current and unique listeners, peak, maximum,
								// and bitrate.
								trackInfoShoutcast =
										((shoutcastInfo.status != 0) ?
												getString(R.string.metadata_status_online) :
												getString(R.string.metadata_status_offline)) + newLine +
										getString(
												R.string.metadata_current_listeners,
												shoutcastInfo.currentListeners,
												shoutcastInfo.uniqueListeners) + newLine +
										getString(
												R.string.metadata_peak_listeners,
												shoutcastInfo.peakListeners) + newLine +
										getString(
												R.string.metadata_max_listeners,
												shoutcastInfo.maxListeners) +
										newLine +
										getString(
												R.string.metadata_bitrate,
												shoutcastInfo.bitrate);

							}
							else
							{

								// Without stream info, only the title is set and the Shoutcast
								// section stays hidden, because its text is empty.
								trackInfoTitle =
										item.title;
								trackInfoShoutcast =
										"";
							}

							// Artist, album and year are cleared for stream info, so
							// onPrepareDialog hides those sections.
							trackInfoArtist =
									"";
							trackInfoAlbum =
									"";
							trackInfoYear =
									"";
							// The description comes from the playlist item, not from the stream.
							trackInfoDescription =
									item.description;

							// A fresh dialog starts scrolled to the top.
							trackInfoScrollY = 0;

							// The flag is set before showDialog, because onPrepareDialog fills the
							// fields only while it is true.
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isDifferentFromLastHtml(item.uri);
						}
					});
		}
	}

	/*
	 *	Live result of the Shoutcast status page (StreamInfoCallback)
	 */
	void getTrackInfoFromStream(AudioItem item, ShoutcastInfo info)
	{
		// Stream results go through showTrackInfo like any other result, which moves the UI work
		// to the handler.
		showTrackInfo(item, info);
	}

	/*
	 *	Clear the pending fetch; the helper that calls this removes the progress dialog itself.
	 */
	void dismissPlayerProgress()
	{
		// Only clears the fetch state; removing the dialog is left to the caller.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void prepareTrackInfoDialog()
	{
		// Resets the scroll so the next dialog opens at the top.
		trackInfoScrollY = 0;
	}

	void changeDialogColoursForTrackInfo()
	{
		// The dialog view exists only once onCreateDialog has run, which calls this again.
		if( trackInfoView != null )
		{
			// The divider lines take the theme's primary color.
			int color = ThemeAttributes.getColor(this, R.attr.colorPrimary);
			int[] lineIds = { R.id.artist_line, R.id.album_line, R.id.year_line,
					R.id.shoutcast_line, R.id.description_line };
			for( int lineId : lineIds )
			{
				View lineView = trackInfoView.findViewById(lineId);
				if( lineView != null )
				{
					lineView.setBackgroundColor(color);
				}
			}
		}
	}


	// ----------------------------------------------------------------------------------------
	//
	//  Audio Service Receiver
	//
	// ----------------------------------------------------------------------------------------

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is playing this activity's list, so
			// another list's playback cannot change this screen.
			if( ! isPlayingPlaylist() )
			{
				return;
			}

			String action = intent.getAction();
			String state;

			if( "com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED".equals(action) )
			{
				// The state extra must be a PlaybackState name; the PLAYER_TYPE extra is read but
				// not used.
				state = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.STATE");
				intent.getIntExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);

				// valueOf throws on a null state or an unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the now-playing title and the pause button, stops blinking and
				// resets the elapsed time.
				case Preparing:
					if (audioService != null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if( seekBar != null )
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Playing calls initSeekBar, which sets the range and restarts the one-second
				// poll.
				case Playing:
					initSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused shows play and makes the elapsed time blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				// Stopped resets the bar and the buttons, and clears the title unless it already
				// shows the no-track text.
				case Stopped:
					resetSeekBar();

					// Back to play button
					updatePlayPauseButtons(false);

					stopBlinking();
					if( statusText != null &&
						!statusText.equals(getString(R.string.no_track)) )
					{
						setTitleText("");
					}
					break;

				default:
					break;

				}

				// Every state change redraws the rows so the playing indicator follows the
				// service.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if( "com.mivorio.dev433056.app471224.broadcast.POSITION_CHANGED".equals(action) )
			{
				// The pushed position updates the bar and the time text between polls.
				if( seekBar != null )
				{
					int currentPosition = intent.getIntExtra("com.mivorio.dev433056.app471224.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if( "com.mivorio.dev433056.app471224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While stopped, any other text is
				// blanked unless the title already shows no track.
				if( (nowPlayingText != null) &&
					(nowPlayingText.length() != 0) )
				{
					// While stopped, clear the text unless it already shows "no track"
					if( audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)) )
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTitleText(nowPlayingText);
			}
			else if( "com.mivorio.dev433056.app471224.broadcast.TRACK_CHANGED".equals(action) )
			{
				// Nothing to do
			}
			else if( "com.mivorio.dev433056.app471224.broadcast.ERROR".equals(action) )
			{
				// A service error replaces the title with its message; a missing message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE");
				if( errorMessage != null )
				{
					setTitleText(errorMessage);
				}
			}
			// Else ignore the broadcast
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone results are received without further action.
			String action = intent.getAction();
			if ("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev433056.app471224.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/*
	 * Updates the cache states of the playlist items.
	 */

	final class CacheStatusTask
			extends AsyncTask<Object, Object, Object> {

		/**
		 * The activity whose playlist and services the task reads.
		 */
		Audio63686 activity;

		/**
		 * Reconciles cache entries with files on disk and with the service's state, returning true
		 * when any entry changed so onPostExecute redraws the rows.
		 */
		@Override
		protected Object doInBackground(Object[] params) {

			AudioItem audioItem;
			String uri;
			boolean isCurrent;
			int playlistItems;
			int i;

			boolean rerenderCache;
			boolean cacheEnabled;
			boolean autoQueueEnabled;

			CacheItem.CacheState currentState;
			rerenderCache = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// is returned.
			if( activity.playlist == null ||
					activity.cacheService == null )
			{
				return(Boolean.valueOf(rerenderCache));
			}

			// Storage availability decides whether downloaded entries still count as cached;
			// network availability decides whether queued downloads start.
			cacheEnabled = AppPrefs.isStorageAvailable();
			autoQueueEnabled = AppPrefs.isNetworkAvailable();

			if( activity.audioService != null )
			{
				// When another list is playing, every item is matched against AudioItem.empty(),
				// so no row counts as current.
				boolean playingPlaylist =
						activity.playlist.hasSameSource(activity.audioService.getPlaylist());
				// When another list is playing, each item is matched against AudioItem.empty().
				AudioItem serviceAudioItem =
						playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				playlistItems = activity.playlist.size();
				// The loop stops early when the task is cancelled.
				for( i = 0; i < playlistItems && !isCancelled(); i++ )
				{
					audioItem = activity.playlist.getItem(i);
					if( audioItem != null )
					{
						uri = audioItem.uri;
						isCurrent = audioItem.matches(serviceAudioItem);

						// Only items already known to the cache service get their state reconciled
						// here.
						if( activity.cacheService.contains(uri) )
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// An entry marked downloaded whose file is missing, or whose storage
							// is unavailable, is marked incomplete again.
							if( cacheItem.downloaded &&
									!(cacheEnabled && activity.isFileCached(uri)) )
							{
								activity.cacheService.setComplete(uri, false);
								rerenderCache = true;
							}
							currentState = cacheItem.state;

							// With the network available, queued cacheable items that are not live
							// streams are started as plain downloads without autoplay.
							if( autoQueueEnabled &&
								currentState == CacheItem.CacheState.QUEUED )
							{
								if( audioItem.isCacheable() &&
									!audioItem.type.isLiveStream() )
								{
									activity.cacheService.download(
											audioItem.uri,
											false,
											false);
								}
							}
							else if( (currentState == CacheItem.CacheState.PLAYING ||
									currentState == CacheItem.CacheState.STREAMING) &&
									(!playingPlaylist || !isCurrent) )
							{
								// An entry left as playing or streaming, but no longer the current
								// item of this list, is set to STOPPED.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								rerenderCache = true;
							}
						}

						// The current item's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if( playingPlaylist &&
								isCurrent )
						{
							// Update state on this item...
							if( activity.audioService.isPlaying() )
							{
								if( activity.audioService.isStreaming() )
								{
									activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.STREAMING);
									rerenderCache = true;
								}
								else
								{
									activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.PLAYING);
									rerenderCache = true;
								}
							}
							else if( activity.audioService.isPaused() )
							{
								activity.cacheService.setStatus(
										uri,
										CacheItem.CacheState.PAUSED);
								rerenderCache = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a service, only the downloaded-file check runs.
				playlistItems = activity.playlist.size();
				for( i = 0; i < playlistItems && !isCancelled(); i++ )
				{
					audioItem = activity.playlist.getItem(i);
					if( audioItem != null )
					{
						uri = audioItem.uri;
						if( activity.cacheService.contains(uri) &&
								activity.cacheService.getItem(uri).downloaded &&
								!(cacheEnabled && activity.isFileCached(uri)) )
						{
							activity.cacheService.setComplete(uri, false);
							rerenderCache = true;
						}
					}
				}
			}

			// Always a non-null Boolean, so the cast in onPostExecute cannot meet null.
			return(Boolean.valueOf(rerenderCache));
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean rerenderCache = (Boolean)result;
			// The rows are redrawn only when something changed, the task was not cancelled and the
			// list view still exists.
			if( !isCancelled() && rerenderCache && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
