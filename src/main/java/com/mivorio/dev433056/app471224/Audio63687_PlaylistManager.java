/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * by broadcast and by a status kept both in a field and in shared preferences. Load, expand and
 * save requests arrive through onHandleIntent, which handles them one at a time. Cancel requests
 * are caught in onStartCommand on the main thread, so they can flag the loader or expander while
 * the worker is still busy. The playlist that was loaded or expanded is held in the static
 * currentPlaylist, and expand and save read it from there, so they depend on an earlier load or on
 * setCurrentPlaylist.
 */
package com.mivorio.dev433056.app471224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63687_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.action.EXPAND";

	private static final String PLAYLIST_LOADED_RECEIVED = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_RECEIVED = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_RECEIVED = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_RECEIVED = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_RECEIVED = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager.broadcast.ERROR";

	/**
	 * Used when a load intent carries no MAX_AGE extra; 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000;   // 24 hrs
	
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev433056.app471224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev433056.app471224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev433056.app471224.PlaylistManager.extra.STATUS";
	
	private static final String PREFS_FILENAME = "com.mivorio.dev433056.app471224.Audio63687.PlaylistManager";
	private static final String OPT_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only in onStartCommand and never reset here, so once a cancel arrives, every later load
	 * or expand in this instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so the playlist outlives this service instance and other components can reach it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio63687_PlaylistManager() {
		super("Audio63687_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/**
	 * Returns null when the file is missing, the read fails, the read is cancelled or the file is
	 * too old, and sets the matching status in each case except cancel. currentTime is taken
	 * before the read, so time spent reading does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If it was cancelled or invalidated, just return null
				if(playlistLoader.hasFailed() || playlistLoader.isCancelled()) {
					playlist = null;
					// A cancel is reported by onHandleIntent
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check the age of the playlist file and if it's past a certain date, then setStatus to STALE
					long timestamp = playlistLoader.savedTime;
					long age = currentTime-timestamp;
					// A maxAge of zero or less turns off the age check. With maxAge 86,400,000 and
					// a file saved 30 hours earlier, age is 108,000,000, which is over the limit,
					// so the status is STALE. A negative age, meaning a timestamp in the future,
					// is also treated as stale.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Do not load the playlist as it is too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
	 * Reads the status persisted by setStatus, so any context can query it after the service has
	 * stopped; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(OPT_STATUS)) {
			String statusName = prefs.getString(OPT_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return(status);
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. A failed write ends the same way, replacing the SAVING
	 * status set before it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean valid = true;
		if(playlist == null || filename == null || "".equals(filename)) {
			valid = false;
		}
		if(valid) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				// Save the file
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_RECEIVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					valid = false;
				}
			}
		}
		if(!valid) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows. The field must be set before broadcastError runs, because broadcastError reads it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(OPT_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Attaches the current status name so receivers of the single error action can tell a
	 * cancellation from a failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error received
		Intent intent = new Intent();
		intent.setAction(ERROR_RECEIVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts here and in isSaving because an expand can be followed by a save of its
	 * result.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// If loader is still loading, mark it cancelled
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isRunning())) {
				playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If it was cancelled, report the cancellation instead of a result
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							// Do callback
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_RECEIVED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Write the message
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_RECEIVED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Write the status
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							// Write the message
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without trying to
					// read anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
				// left behind.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if(res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistExpander != null) {
								// Each extra holds a resource id for a string array. A missing
								// extra gives 0.
								int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
								int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
								int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
								int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						        
						        String[] fileUris = res.getStringArray(filesResId);
						        String[] titles = res.getStringArray(titlesResId);
						        String[] descs = res.getStringArray(descsResId);
						        String[] trackTypes = res.getStringArray(trackTypesResId);

						        // Set Playlist variables from current playlist
						        playlistExpander.title = playlist.title;
						        playlistExpander.author = playlist.author;
						        playlistExpander.description = playlist.description;
						        playlistExpander.imageUrl = playlist.imageUrl;
						        
								expandedPlaylist = playlistExpander.expand(fileUris, titles, descs, trackTypes).getPlaylist();
							}
						}
					}
					// If it was cancelled, report the cancellation instead of a result
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error received
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Do callback
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_RECEIVED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Write the message
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs only when the flag is true and the filename is not empty.
						// A null filename still passes this check, and savePlaylist then reports
						// ERROR_SAVING.
						boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						if(!"".equals(filename) && saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);					
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error received
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error received
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Not used here but used in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Tell the playlist loader to cancel
		        cancelled = true;
		        if(playlistLoader != null)
		        	playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		        if(playlistExpander != null)
		        	playlistExpander.cancel();
		        stopSelf();
			} 
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
