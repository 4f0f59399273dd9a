/*
 * Runs playlist work (load from a saved file, expand from string-array resources, save to a file)
 * one request at a time on the IntentService worker thread, and reports each outcome as a
 * broadcast. onStartCommand handles cancel requests on the main thread by setting flags that the
 * worker checks after each long step. The static currentPlaylist is the shared state between
 * requests: a successful LOAD or EXPAND replaces it, EXPAND reads it, and SAVE writes it. Every
 * status change is also written to SharedPreferences so the static getStatus and is… queries can
 * read it from any Context.
 */
package com.mivorio.dev433056.app471224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63685_PlaylistManager extends IntentService {
	/**
	 * Used both as the SharedPreferences file name and as the prefix for every action and
	 * broadcast string.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev433056.app471224.Audio63685.PlaylistManager"; 
	
	private static final String PREF_FILE_NAME = ACTION_PREFIX;
	private static final String PREF_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";	
		
	public static final String EXTRA_STATUS = "com.mivorio.dev433056.app471224.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev433056.app471224.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev433056.app471224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
		
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;		
	/**
	 * Set on the main thread in onStartCommand and read by the worker; nothing resets it, so it
	 * stays true until this instance is destroyed.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;		// this is static so that it exists for all (and any) instances

	public Audio63685_PlaylistManager() {
		super("Audio63685_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get status from SharedPreferences
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(PREF_STATUS)) {
        		status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true while an
		// expand runs.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {				
		/* Cancel any loader or expander that is still busy, unless a save is in progress */
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isReading() || this.loader.isRunning()) {
					this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}		
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once; with null, broadcastError adds no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Try and load the playlist from the saved file
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked only after loadPlaylist returns, and
					// CANCELLED_LOADING overwrites whatever status the load set.
					if (this.cancelled ||
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						/* Broadcast success or failure of loading playlist */
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed or
								// stale load keeps the previous playlist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename );
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra holds the reason loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String feedId = null;
				Playlist newPlaylist = null;				
				Playlist currPlaylist = currentPlaylist;
				if (currPlaylist != null) {
					feedId = currPlaylist.id;
					// All four ids must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for an unknown id such as the default 0, and
					// nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before expanding starts reports with the current
					// playlist id and ends the request without touching the resources.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {					
						final Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel the
							// expansion while it runs.
							this.expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.description = currPlaylist.description;
								playlistExpander.link = currPlaylist.link;
								playlistExpander.imageUrl = currPlaylist.imageUrl;
								playlistExpander.author = currPlaylist.author;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancel received during expand() ends here as CANCELLED_EXPANDING even when
					// a playlist was produced.
					if ((this.expander != null) &&
							this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, feedId);
					} else {
						/* Broadcast success or failure of expanding a playlist */
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the optional save, so both
								// hold the expanded playlist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								this.sendBroadcast(broadcastIntent);
							}
							
							if (savePlaylist) {
								this.savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, feedId);
						}
					}
				} else {
					// With no current playlist feedId is still null, so the error broadcast
					// carries only the status extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, feedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The field is set first so broadcastError, which reads this.status, reports the new value;
	 * commit() writes synchronously, so getStatus sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// Persist status to SharedPreferences
		SharedPreferences settings = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor prefsEditor = settings.edit();
        	if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
        	}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect even while the worker is busy. The intent is still passed to super,
			// reaches onHandleIntent, and does nothing there; stopSelf leads to onDestroy, which
			// cancels again.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}				
		        this.stopSelf();
			}
		}
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;

		// A new loader per load, stored in the field so a cancel affects the one now reading.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long timeStarted = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load sets no status here and leaves LOADING, so the caller can
				// detect the cancellation.
				final boolean success = (!this.loader.isCancelled() && !this.loader.hasFailed());
				if (success) {
					// Playlist loaded successfully
					long age = timeStarted - this.loader.savedTime;
					// Example: a file saved 10 hours before loading began, checked against the
					// default limit, has age 36000000, which is at most 86400000, so it is FRESH.
					// A negative age means the saved time is after the start, and it counts as
					// stale unless the limit is zero or less.
					if (maxAgeMillisecs <= 0L ||		// only enforce max playlist age if maxAgeMillisecs set to greater than zero
						(age >= 0L && age <= maxAgeMillisecs)) {
						// The playlist is built only when it is fresh; a stale load returns null.
						newPlaylist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						/* Indicate that loaded playlist was stale */
						setStatus(PlaylistStatus.STALE);
					}					
				} else if (this.loader.hasFailed()) {
					/* Indicate that the saved playlist could not be read */
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				/* Indicate that saved playlist was missing */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				/* Indicate that playlist could not be loaded */
				e.printStackTrace();
				// Reached for any other IOException; FileNotFoundException is a subclass, so its
				// catch must come first.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Reuses the loader field by wrapping the playlist in a new loader for writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// Try and save the playlist locally
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING here also covers the save that follows an expand, so onDestroy leaves
			// this loader running.
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);				
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Failure covers a null playlist, a null or empty filename, and an IOException during the
		// write.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Every error broadcast carries the current status; the filename and playlist id extras are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String feedId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (feedId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, feedId);
		}
		this.sendBroadcast(broadcastIntent);		
	}
}
