/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is published twice: as a PlaylistStatus written to private shared preferences, and
 * as a broadcast intent. A load reads a file and keeps the result only if the file is recent
 * enough. An expand builds a new playlist from the current one plus string-array resources, and a
 * save writes a playlist to a file. The loaded or expanded playlist lives in a static field that
 * later expand and save requests read, so a load normally comes first. Cancel requests skip the
 * queue: onStartCommand flags and cancels the running loader or expander on the main thread, and
 * the worker checks those flags afterwards.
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

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving a Playlist.
 */
public class Audio63686_PlaylistManager extends IntentService {
	
	/**
	 * Last status this instance wrote. Broadcasts copy its name, so saveStatus must run before an
	 * error or not-loaded broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; once true, the load and expand paths report a cancelled
	 * status.
	 */
	private volatile boolean cancelled;

	/**
	 * ACTION_CANCEL is acted on in onStartCommand, before it reaches the queue; the other three
	 * are handled in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev433056.app471224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev433056.app471224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev433056.app471224.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev433056.app471224.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These helpers read the persisted status, so any component with a context can query progress
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static so it outlives a single service instance: a load or expand stores its result here and
	 * the next expand or save reads it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must match the preference file name used in saveStatus; with no stored status the result
		// stays UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev433056.app471224.Audio63686.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	private void saveStatus(PlaylistStatus status) {
		// Updates the memory copy first, then the persisted copy; commit writes synchronously, so
		// a readStatus call made after this returns sees the new value.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev433056.app471224.Audio63686.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, has an error, is stale, is not found or fails with
	 * an I/O error. On cancel no status is written: the caller writes CANCELLED_LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
			try {
				
				// Current time, to compare against the file's last modified time
				final long now = System.currentTimeMillis();
				
				// Because now was read before this call, time spent loading is not added to the
				// file's age.
				loader.load(this, filename);
				
				// If the playlist file's age is within the max age, then use it
				final long fileAge = now - loader.savedTime;
				if (loader.isCancelled()) {
					// onHandleIntent reports the cancel
				} else if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				} else if ((maxAgeMilliseconds <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMilliseconds))) {
					result = loader.getPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
				} else {
					saveStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, kept apart from read errors.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null or empty name skips the write and falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
			saveStatus(PlaylistStatus.SAVING);
			boolean success = false;
			// Kept in the shared field so a cancel request can reach it; onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
			if (success) {
				saveStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		} else {
			error = true;
		}
		if (error) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			// No playlist id is known here, so only the filename goes on the error broadcast.
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller just wrote, which tells receivers which operation ended
		// and how.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/** handle all startService(Intent intent) requests serially, closing down the service when the last request has been processed */
	public Audio63686_PlaylistManager() {
		// The name is given to the worker thread; requests are handled one after another on it.
		super("Audio63686_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				Playlist playlist = null;
				if ((filename != null) && (!filename.equals(""))) {
					playlist = loadPlaylistFile(filename, maxAgeMilliseconds);
				
					// A cancel can show up as the service flag or as the loader or expander itself
					// being cancelled; any of them overrides the load result.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast is sent, so receivers calling
								// getPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylistFile set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
							
							// status was already set by loadPlaylistFile
						}
					}
				} else {
					// A missing or empty filename never reaches the loader.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the whole expand works on one source playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					// All four array ids are expected in the intent; a missing extra reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than "". A null filename
					// still passes here and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveResult = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist dest = null;
					// A cancel that arrived before expansion started ends the request here,
					// without reading any resources.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the track filters
								expander.fileFilter = sourcePlaylist.fileFilter;
								expander.titleFilter = sourcePlaylist.titleFilter;
								expander.descriptionFilter = sourcePlaylist.descriptionFilter;
								expander.trackTypeFilter = sourcePlaylist.trackTypeFilter;
								// expand returns a loader, and that loader's getPlaylist gives the
								// expanded playlist.
								dest = expander.expand(files, titles, descriptions, trackTypes).getPlaylist(); 
							}
						}
					}
					// Checked before dest, so a cancel during expansion wins even if expand
					// returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (dest != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						if (dest != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev433056.app471224.Audio63686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Replaces the source before broadcasting, so getPlaylist returns the
							// expanded playlist to receivers.
							currentPlaylist = dest;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, dest.id);
							sendBroadcast(broadcastIntent);
						} 
						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveResult) {
							savePlaylist(dest, outputFilename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				
				} else {
					// With no loaded playlist there is nothing to expand and no id to report.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again once its arguments pass, or ERROR_SAVING if
				// they do not.
				saveStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last load or expand stored; a null one gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Destroys the service, cancelling any loading or expanding that is still
	 * in progress.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader, unless it is saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isRunning()))) {
			// Skipped while status is SAVING, so a loader busy saving is not switched to cancelled
			// when the service is destroyed.
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
	    
		// Cancel the expander
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			// Only a pending or running expander is cancelled.
			expander.cancel();
		}
			
		super.onDestroy();
	}
	
	/**
	 * Sets cancelled status and cancels the loader and the expander that are
	 * currently working.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may still be inside load or expand;
				// these volatile writes are how the worker learns of the cancel.
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the cancel for a loader or
				// expander that is still active.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent; onHandleIntent does nothing with it if it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
