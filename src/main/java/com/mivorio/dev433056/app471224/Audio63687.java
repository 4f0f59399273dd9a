/*
 * Shows a list of audio tracks with play controls and drives playback through AudioService, which
 * is bound in onStart and unbound in onStop. The list is either built at once from resource arrays
 * or, when those arrays need expanding, loaded, expanded and saved by the
 * Audio63687_PlaylistManager service, which hands it back through a static slot and announces it
 * to PlaylistManagerReceiver. Each delivered list is reconciled with the one the service already
 * holds in syncServicePlaylist before it is shown. Playback changes come back through
 * AudioServiceReceiver broadcasts and the progressUpdater poll, and they update the seek bar, time
 * texts, title and play/pause buttons. Shuffle and repeat modes persist in one preferences file,
 * while scroll position and player state go to the activity's own preferences. A per-track context
 * menu sets sounds through a write-settings, then storage-permission chain, shares text, manages
 * downloads and opens a track-info dialog filled by background metadata tasks.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.mivorio.dev433056.app471224.Playlist.RepeatMode;
import com.mivorio.dev433056.app471224.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls onItemClick and onCreateItemContextMenu with row positions, and every control
 * button found in onCreate routes its clicks to onClick.
 */
public class Audio63687 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Permission request codes.
	private static final int RINGTONE_TYPE = 1;
	/**
	 * These three values serve two roles: each is the requestCode given to requestPermissions and
	 * also the selector that requestStoragePermissionAndSet and onRequestPermissionsResult map to
	 * a RingtoneManager type, so they must not clash with request codes that
	 * super.onRequestPermissionsResult handles.
	 */
	private static final int NOTIFICATION_TYPE = 2;
	private static final int ALARM_TYPE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * continues to the storage permission step with the pending type and position.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog; onPrepareDialog fills the info dialog, and preparing the loading
	 * dialog is what starts the metadata fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_LOADING = 3;

	// Context menu groups.
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Context menu group ids pick the action, while each menu item's id carries the track index,
	 * so onContextItemSelected reads both from one MenuItem.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_STREAM = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * File shared by the shuffle and repeat mode keys, read back through getSharedPreferences; the
	 * list index, player state and current track keys go instead to the activity-private file from
	 * getPreferences.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev433056.app471224.AudioActivity";
	private static final String PREF_LIST_VISIBLE_ITEM = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Same file name is sent with LOAD, EXPAND and SAVE requests, so the manager reads and writes
	 * one stored list for this activity.
	 */
	private static final String PLAYLIST_FILENAME = "Audio63687_playlist.json";
	/**
	 * Max age sent with LOAD requests from onCreate and onRestart; onCreate sends 0 instead when
	 * track info is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Queued with the cache service as soon as cacheConnection is connected.
	 */
	private static final String CACHE_FILENAME = "Audio63687_cache.dat";

	private static boolean firstRun = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

	private int controlsBackgroundColor;

	private Toast toast = null;

	/**
	 * Starting tint for the controls until applyThemeColors assigns theme or swatch colors in
	 * onCreate and onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound turns true only once playerConnection delivers the service;
	 * serviceBindRequested is set before each bindService, so onStart does not bind twice while a
	 * connection is pending and onStop still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Tracks the cache connection only; calls on the cache service check audioCacheService for
	 * null instead.
	 */
	private boolean cacheBound;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every BlinkTimer tick to alternate the current-time text while playback is
	 * paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * True when the track arrays need expanding by the manager; it gates the refresh menu action,
	 * the save in onStop and the reload in onRestart, and survives recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when true, whichever of onServiceConnected or refreshPlaylistView first
	 * sees both a list and a service starts track 0 and clears it.
	 */
	private boolean waitingForPlaylistLoad;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; startProgressWhenReady records an
	 * expand request made before then, and needRefreshAction decides whether the item stays in the
	 * menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Last title given to setTrackTitle, kept even when the view is missing so onSaveInstanceState
	 * can restore it.
	 */
	private String statusText;

	/**
	 * Whether the info dialog is open; it and the trackInfo strings and scroll offset below are
	 * saved in onSaveInstanceState and read back in onCreate so a recreated dialog shows the same
	 * text.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null from the context menu until the result, an error
	 * or a cancel, and saved as a parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task, cancelled by the loading dialog's cancel, cancelTrackInfoFetch and
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The embedded picture of the last metadata result, decoded into trackInfoArt when the dialog
	 * is filled.
	 */
	byte[] trackInfoPicture;
	/**
	 * Decoded artwork for the open dialog; null hides the image view in onPrepareDialog.
	 */
	private Bitmap trackInfoArt;
	/**
	 * A live stream whose uri equals this value skips the HTML fetch and shows its info at once;
	 * it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * -1 until onCreate asks ActivityResources for the theme; used to find the app name for share
	 * texts.
	 */
	int themeId = -1;

	/**
	 * -1 in either field means no pending request; both are set before any dialog or system
	 * prompt, because the callbacks that finish the request read them back and then reset them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * The activity's own list, which can differ from the service's; comparisons between them go
	 * through hasSameSource, and onServiceConnected can replace this with the service's object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle cacheState;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStateTask cacheTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created when the activity is constructed, so it posts to the main thread; fetch callbacks
	 * use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * On connect it syncs the controls, starts blinking if paused, then reconciles lists: a
	 * non-empty service list from the same source replaces this activity's list object, otherwise
	 * this activity's list is pushed to the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			syncPlaybackUi();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Adopting the service's object makes the activity and service share one
					// Playlist, so index and mode changes made on either side are seen by both; a
					// list from another source is left playing untouched.
					if (playlist.hasSameSource(serviceList)) {
						playlist = serviceList;
						audioService.resumePosition = 0;
						audioService.setAutoAdvance(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// A service holding no list or an empty one takes this activity's list, with a
					// zero resume position and auto-advance off.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoAdvance(false);
				}

				// A start of track 0 that was waiting on the service connection happens here.
				if (waitingForPlaylistLoad) {
					playTrackAt(0);
					waitingForPlaylistLoad = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Queues CACHE_FILENAME once connected; on disconnect the cached state handle is dropped along
	 * with the flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheState = null;
		}
	};

	/**
	 * blinkVisible starts false, so the first tick hides the time text and the next one shows it,
	 * and so on; stopBlinking forces the text visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on
	 * pause or stop and syncPlaybackUi must start it again; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)". Without a title the URL alone is used; with a title, the URL is appended only
	 * when isRemote() is true.
	 */
	private String describeItem(AudioItem item) {
		String name = "";
		if (item != null) {
			name = item.title;
			// An untitled item falls back to its uri, or "" when that is empty too; only titled
			// items get the bracketed details and the appended URL.
			if (name == null || name.length() <= 0) {
				name = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					// Details are joined with ", " in artist, album, year order, skipping empty
					// ones; album "B" and year "2001" without artist give " (B, 2001)".
					name += " (";
					if (haveArtist) {
						name += artist;
						if (haveAlbum) {
							name += ", " + album;
						}
						if (haveYear) {
							name += ", " + year;
						}
					}
					else if (haveAlbum) {
						name += album;
						if (haveYear) {
							name += ", " + year;
						}
					}
					else if (haveYear) {
						name += year;
					}
					name += ")";
				}

				if (item.isRemote()) {
					if (name.length() > 0) { name += " "; }
					name += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, name);
	}

	/**
	 * Stores the type and position first, because the rationale dialog and
	 * onRequestPermissionsResult read them back; when the permission is already granted it sets
	 * the sound at once and clears the pending pair.
	 */
	private void requestStoragePermissionAndSet(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog installs this one listener on both buttons, so the
						// button id decides between requesting and giving up.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type is the request code, so onRequestPermissionsResult
							// can tell which sound type to set.
							ActivityCompat.requestPermissions(Audio63687.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else {
				// No rationale needed, so the system prompt is shown directly; the pending pair
				// stays set until its result arrives.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Maps this class's type values to RingtoneManager types; any other value sets nothing
			// but still clears the pending pair.
			switch (type) {
			case RINGTONE_TYPE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_TYPE:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_TYPE:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Asks the manager to read the saved list; the answer comes as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.action.LOAD", null, this, Audio63687_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then on the main thread removes the loading dialog and fills
	 * the dialog fields; with stream title "Song" and item title "Radio" the title becomes
	 * "Radio", two line breaks, then "Song".
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_LOADING);

					// Without usable stream info only the item title is shown, and the empty
					// ShoutcastInfo text makes onPrepareDialog hide that whole section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lineBreak = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Five lines joined by the platform line separator: online or offline by a
						// non-zero status, then current and unique listeners, peak, max and
						// bitrate.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Stream results carry no artist, album or year, so they are blanked to keep
					// an earlier track's values from showing.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Consumes any picture stored by the last result before the dialog is
					// prepared.
					setTrackInfoArtworkFromBestAvailable();
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends a running fetch, as the loading dialog's cancel does.
	 */
	void cancelTrackInfoFetch() {
		// The task is cancelled with interruption allowed; clearing both fields afterwards stops
		// onSaveInstanceState from saving a fetch to resume.
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		infoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Tells the user when the metadata read of the running task failed; the dialog still shows
	 * the title and description.
	 */
	void showFetchTrackInfoErrorIfNeeded() {
		if (infoTask != null && infoTask.hasFailed()) {
			Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The embedded picture is the only source of artwork. It is used once, so a later result
	 * without one shows none.
	 */
	void setTrackInfoArtworkFromBestAvailable() {
		// Clearing trackInfoPicture after decoding means a later dialog shows art only if its own
		// result supplied a new picture; undecodable bytes give null and hide the image.
		byte[] picture = trackInfoPicture;
		trackInfoArt = picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
		trackInfoPicture = null;
	}

	/**
	 * Sets the mode on both lists, shuffling the activity's list and the service's list only when
	 * it holds other tracks, so one shared or equal list is not shuffled twice; then updates the
	 * icon, saves the mode and shows any non-empty status.
	 */
	private void setPlaylistMode(ShuffleMode mode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode sees the new mode right away, as
				// the next toggle in onClick needs.
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and tints it primary; SEQUENTIAL and any other mode
	 * reset the shuffle drawable and tint it secondary.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable, told apart only by primary versus secondary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the service first and then the activity's list, because the two can be different
	 * objects; the mode is stored in PREFS_NAME, where getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Both buttons share the click listener, which switches on the button id; back or an outside
	 * tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only while playing and while the service plays this activity's list, so playback
	 * of another list leaves the play button visible; buttons are looked up lazily when the fields
	 * are null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False unless the cache service is connected and the url is non-empty; the file path comes
	 * from the cache service's getPath.
	 */
	private boolean isCachedFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * A null lastBadHtml makes every non-null uri count as changed; a null uri never does.
	 */
	private boolean hasChangedHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Explains the need, and on OK opens the system write-settings page for this package;
	 * onActivityResult then resumes with the stored type and position.
	 */
	private void requestWriteSettingsAndSet(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev433056.app471224"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	/**
	 * Does nothing without a service or list; when the service holds a list from another source it
	 * keeps it, otherwise the new list takes over the service's current track and playback state
	 * and is pushed to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// This compares against the playlist field, which the receivers assign before
				// calling, so it is the new list itself; an identical object needs no index
				// carried over.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The new list can hold a different track at the service's stored index than the
					// one actually playing, for example after the feed gained an episode. The track is then
					// looked up by item first and by URL second. Example: the current item matches
					// nothing, but its URL sits at position 3 of the new list, so index 3 is used.
					// An index that stays -1 fails isValidIndex, and the new list keeps its own
					// current index.
					if (index == -1 || !AudioItem.areEqual(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// Leaves the new list's own current index when no match was found.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so savePlaylistState stores the service's real state with this list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached also when the service held no list at all, which simply installs the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
	 * messages.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the primary color from the toolbar theme and any other value is used as is; the
	 * secondary color is derived from the primary under that theme, or equals it when no toolbar
	 * theme is set, then both tint the controls.
	 */
	private void applyThemeColors(int color) {
		// -1 means: take the color from the toolbar theme.
		if (color == -1) {
			int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, themeId), primaryColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a list, a valid item, not a live stream, and for
	 * ringtones a phone service; only then does SetRingtoneService get the item, folder and type,
	 * and each failed check shows its own toast.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Marks the index current even when no service is connected; playback starts only with both an
	 * adapter item and a service, and the service gets this list with a zero resume position and
	 * auto-advance off.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			// The item is taken from the adapter, which must hold an adapter already, so
			// recyclerView has to exist before this runs.
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoAdvance(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev433056.app471224.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Set title on next pass.
			titleText = null;

			// Binding with the play intent also lets onServiceConnected run syncPlaybackUi; when
			// already bound the sync runs here instead.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is stored before the view lookup, so a title set while the view is missing is
	 * still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleText == null) {
			titleText = findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Hands the manager an empty list carrying the id, modes and owner, then asks it to expand the
	 * resource arrays and save the result; PLAYLIST_EXPANDED later delivers the finished list, and
	 * the refresh action shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63687_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio63687/" + "playlist_471224_433056_63687";
		builder.creation = Playlist.PlaylistCreation.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The static slot must be filled before startService, since the manager picks the list up
		// from there.
		Audio63687_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63687_track_files);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63687_track_titles);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63687_track_descriptions);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63687_track_types);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls to the saved
	 * first visible item; a waiting auto-play starts track 0 if the service is stopped, or paused
	 * on a list from another source.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63687));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int visibleItem = prefs.getInt(PREF_LIST_VISIBLE_ITEM, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(visibleItem);
				}
			}

			if (waitingForPlaylistLoad && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (canAutoPlay) {
					playTrackAt(0);
				}
				waitingForPlaylistLoad = false;
			}
		}
	}

	/**
	 * The stored name wins and defaults to OFF; valueOf throws on an unknown name, and the list or
	 * service fallback runs only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeValue = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeValue);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				mode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and fallback.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeValue = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeValue);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				mode = audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Runs only once the layout manager exists; NO_POSITION, as when no row is fully visible, is
	 * saved as 0, and player state and current index are written only when a list exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == RecyclerView.NO_POSITION) {
				idx = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_VISIBLE_ITEM, idx);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate for most control paths: the service is known and its list comes from the same
	 * source as this activity's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no separate grant exists, so the result is true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Leaves the time text visible, so stopping never leaves it hidden from an odd tick.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu is not built yet the request is remembered, and onCreateOptionsMenu expands
	 * the action once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up lazily, since onStop clears the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up on every call, since onStop clears it; controls are enabled only while
	 * the service plays this activity's list, and a prepared track sets max, position, times and
	 * title and starts the progress loop when playing.
	 */
	private void syncPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleText == null) {
						// Only sets the title when none is shown yet, which playTrackAt and onStop
						// arrange by clearing titleText.
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every sync; user drags seek the service only for
				// this activity's list, while the time text follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The list is placed in the manager's static slot before SAVE is sent, and PLAYLIST_SAVED is
	 * ignored by the receiver.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.action.SAVE", null, this, Audio63687_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio63687_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the track index; the ringtone entry also needs a phone service, and
	 * a null item still gets the sound and share entries under a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio63687_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only REQUEST_WRITE_SETTINGS is handled here; with the permission now granted the stored
	 * request continues to the storage step, otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
					requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionPosition);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes this list to the service and starts the current index, or 0 without a list; prev
	 * and next act on the service only when it plays this list, otherwise they just move this
	 * list's index and redraw rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev433056.app471224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.moveNext(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; shuffle toggles
				// between two states.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index, and -1 means the item did not come from this activity's
	 * track menu, so super handles it; an unknown group also goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		final int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Without write-settings permission the settings page is shown first, and its
					// result re-enters requestStoragePermissionAndSet through onActivityResult.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(RINGTONE_TYPE, index);
					}
					else {
						requestWriteSettingsAndSet(RINGTONE_TYPE, index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(NOTIFICATION_TYPE, index);
					}
					else {
						requestWriteSettingsAndSet(NOTIFICATION_TYPE, index);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(ALARM_TYPE, index);
					}
					else {
						requestWriteSettingsAndSet(ALARM_TYPE, index);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String sharing = describeItem(audioItem);
							if (sharing.length() == 0) {
								sharing = getString(R.string.listening_to, ActivityResources.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharing);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Storing the item and showing the loading dialog is enough: preparing that dialog
			// starts the fetch.
			case CONTEXT_MENU_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
			}
			break;
			case CONTEXT_MENU_DOWNLOAD_STREAM: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only cacheable, non-live items are downloaded; with autoplay true here and
					// false for the plain download, the cache service is called directly when
					// connected or started with a DOWNLOAD intent otherwise.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev433056.app471224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev433056.app471224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case CONTEXT_MENU_PLAY:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_RESUME:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoAdvance(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoAdvance(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For the current track the player seeks to 0 and its cached progress is reset; for
			// another track only the cached progress is reset, which needs a connected cache
			// service, and rows are redrawn only when something was reset.
			case CONTEXT_MENU_REWIND: {
				if (audioService != null && playlist != null) {
					boolean handledRewind = false;

					if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoAdvance(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						handledRewind = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						handledRewind = true;
					}

					if (handledRewind) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Deletes the cached file directly when connected, or through a DELETE intent to the
			// cache service otherwise.
			case CONTEXT_MENU_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev433056.app471224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * is set up before any list is shown, and saved state is read before deciding how the list is
	 * loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio63687_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the layout gives its root view instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ActivityResources.getThemeId(this);
		}

		boolean restoredTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open dialog means track info is being restored.
			restoredTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		waitingForPlaylistLoad = false;

		// If the manager is already loading, no new request is made; its broadcast will deliver
		// the list to the receiver registered in onStart.
		if (!Audio63687_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63687_track_types, R.array.Audio63687_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				boolean shortLoad = !showingTrackInfo && !restoredTrackInfo;
				// Sends PLAYLIST_MAX_AGE_MILLIS normally and 0 when track info is being restored.
				loadPlaylist(shortLoad ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			}
			else {
				// Lists that need no expanding are built synchronously from the resource arrays
				// and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio63687/" + "playlist_471224_433056_63687";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio63687_track_files,
						R.array.Audio63687_track_titles,
						R.array.Audio63687_track_descriptions,
						R.array.Audio63687_track_types);
				resourceBuilder.creation = Playlist.PlaylistCreation.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the flags are computed here; after recreation the saved values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63687_track_types, R.array.Audio63687_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio63687_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors first; onToolbarSwatchReady may override them later.
		applyThemeColors(-1);
	}

	/**
	 * The info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; OK and
	 * cancel on it clear showingTrackInfo, and cancelling the loading dialog stops a running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		}
		break;

		case DIALOG_TRACK_INFO_LOADING:
		{
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackInfo = null;

						removeDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
			});
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;

		}

		return dialog;
	}

	/**
	 * Share is forced into the action bar, and the refresh item is kept only when
	 * needRefreshAction is set; an expand request made before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		boolean canRefresh = needRefreshAction;
		if (canRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any fetch so its callback does not reach a dead activity, and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
	}

	/**
	 * Share uses the service's now-playing text and remote uri when a track is prepared, otherwise
	 * the description of this list's current item, and finally the app name; handled false passes
	 * the item on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.share: {
			String sharing = "";

			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					sharing = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (sharing.length() > 0) { sharing += " "; }
					sharing += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				sharing = describeItem(playlist.getCurrentItem());
			}

			if (sharing.length() == 0) {
				sharing = getString(R.string.listening_to, ActivityResources.getAppName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharing);
			startActivity(intent);
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// for the new list.
			savePlaylistState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// The shuffle entries report unhandled, so super.onOptionsItemSelected also runs for them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat entries need a list; without one they fall through to super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position, player state and current index each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog each section shows only when its string is non-empty, with the title
	 * falling back to track_has_no_title; preparing the loading dialog starts the fetch that
	 * matches the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// The artwork shows only when the last result had a picture that decoded.
					ImageView artView = trackInfoView.findViewById(R.id.art);
					if (artView != null) { artView.setImageBitmap(trackInfoArt); artView.setVisibility(trackInfoArt != null ? View.VISIBLE : View.GONE); }

					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if (title != null && title.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					String artist = trackInfoArtist;
					if (artist != null && artist.length() > 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
					}
					else {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					String album = trackInfoAlbum;
					if (album != null && album.length() > 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
					}
					else {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					String year = trackInfoYear;
					if (year != null && year.length() > 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
					}
					else {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					String shoutcast = trackInfoShoutcast;
					if (shoutcast != null && shoutcast.length() > 0) {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
					}
					else {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					String description = trackInfoDescription;
					if (description != null && description.length() > 0) {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										// Posted so the saved offset applies after the new text
										// has been laid out.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_LOADING) {
			// Live streams use HtmlFetchTask unless their uri equals lastBadHtml, in which case
			// the info shows at once; assets open a file descriptor for AssetInfoTask, and other
			// items go to RemoteInfoTask.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasChangedHtml(item.uri)) {
						gettingTrackInfo = item;

						HtmlFetchTask task = new HtmlFetchTask(new ShoutcastResultCallback(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else if (handler != null) {
						handler.post(new ShowTrackInfoRunnable(this, item));
					}
				}
				else {
					gettingTrackInfo = item;

					InfoListener callback = new TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;

						try {
							String url = item.uri;
							// The playlist is null while a restored dialog waits for its list.
							String folder = playlist != null ? playlist.folder : null;
							// Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
							// folder uses the uri alone.
							String filepath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
						} catch (IOException e) {
							// A failed open clears the fetch state and posts the error runnable
							// instead of leaving the loading dialog up.
							e.printStackTrace();
							infoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoErrorRunnable(this));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;

						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_LOADING);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes, so the menu agrees with the
	 * indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int menuId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int menuId;
				switch (mode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}

				MenuItem checkedItem = subMenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is checked, and the position comes from the pending field; the
	 * pending pair is cleared afterwards for every request code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_TYPE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_TYPE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_TYPE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists refresh: an EXPANDED status expands again, and a SAVED status
		// reloads the file with the normal max age.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio63687_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the dialog's scroll offset is read live from its
	 * scroll view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AudioItem item = gettingTrackInfo;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binds once per start with the START action; the request flag blocks a second bind until
		// onStop unbinds.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev433056.app471224.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so each is registered at most once per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev433056.app471224.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev433056.app471224.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with a service that may already be bound.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable list unless the manager is already saving it.
		if (playlistExpandable && !Audio63687_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind was only requested, too, which also drops a connection still
		// pending.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes the next onStart look the views up again and refresh the title.
		titleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the controls background unchanged; the foreground color is passed
	 * on to tint the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev433056.app471224.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list with the stored modes, reconcile it with
	 * the service and refresh the view; LOADED also saves and syncs the controls, EXPANDED hides
	 * the refresh action, NOT_LOADED starts expanding, and an ERROR_EXPANDING status hides the
	 * refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the field is replaced, so it compares with the old list: no
				// service, or a service holding another source's list, means the service is left
				// alone.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio63687_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylistToFile();
					if (updateService) {
						// updateService is only true with a non-null service, so this call cannot
						// reach a null reference.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio63687_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's list; STATE_CHANGED
	 * updates buttons, blinking and progress per state and then redraws rows, POSITION_CHANGED
	 * moves the seek bar, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.STATE");
					intent.getIntExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev433056.app471224.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev433056.app471224.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev433056.app471224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while stopped, new text blanks the title unless
					// the placeholder is shown, so with statusText "Song A" and state Stopped the
					// title becomes "".
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if (!"com.mivorio.dev433056.app471224.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev433056.app471224.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cache entries of the playlist's tracks in line with the player's state.
	final class CacheStateTask extends AsyncTask {
		/**
		 * Returns whether any cache entry changed; the loop stops early on cancel, and without a
		 * service only missing downloaded files are marked incomplete.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = AppPrefs.isStorageAvailable();
				boolean downloadAllowed = AppPrefs.isNetworkAvailable();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
					// With another list playing no track counts as current, since isCurrentTrack
					// is used only together with isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrentTrack = track.matches(currentItem);
							if (audioCacheService.contains(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A downloaded entry whose file is gone, or whose storage is
								// unavailable, is marked incomplete, so it is treated as not
								// downloaded.
								if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(url))) {
									audioCacheService.setComplete(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only with network; entries left
								// in PLAYING or STREAMING that are not the current track of this
								// list are reset to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										audioCacheService.download(track.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Runs even for tracks the cache does not contain yet, so the current
							// track always gets a status matching the player.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (audioCacheService.contains(url) && audioCacheService.getItem(url).downloaded
									&& !(storageAvailable && isCachedFileAvailable(url))) {
								audioCacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task finished uncancelled and reported a change.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
