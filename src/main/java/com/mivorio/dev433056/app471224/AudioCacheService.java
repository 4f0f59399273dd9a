/*
 * Keeps an in-memory map of cached audio entries keyed by source URI and drives three helper
 * services by starting them with intents: a file downloader, a cache saver and a cache loader.
 * Three receivers registered in onCreate take the helpers' result broadcasts, update the map and
 * send this service's own outcome broadcasts. The shared fields hold the current map, the name of
 * the loaded cache file, the save and load in flight, and a load waiting for a save to end. To
 * switch cache files, queueFile saves the loaded map first, and the saver's result then starts the
 * pending load. Clients that bind get the CacheHandle methods, which forward to whichever map is
 * current.
 */
package com.mivorio.dev433056.app471224;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheHandle method forwards to the current map. Each one returns a default or does nothing
 * once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Outgoing broadcast actions, each sent with category DEFAULT and no target component, so
     * receivers must filter on the action.
     */
    private static final String FILE_ERROR = "com.mivorio.dev433056.app471224.AudioCache.broadcast.ERROR";
    private static final String FILE_SAVED = "com.mivorio.dev433056.app471224.AudioCache.broadcast.SAVED";
    private static final String FILE_LOADED = "com.mivorio.dev433056.app471224.AudioCache.broadcast.LOADED";
    private static final String FILE_DELETED = "com.mivorio.dev433056.app471224.AudioCache.broadcast.DELETED";
    private static final String FILE_DOWNLOADING = "com.mivorio.dev433056.app471224.AudioCache.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADED = "com.mivorio.dev433056.app471224.AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = "com.mivorio.dev433056.app471224.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String FILE_CANCELLED = "com.mivorio.dev433056.app471224.AudioCache.broadcast.CANCELLED";
    private static final String STATUS_CHANGE = "com.mivorio.dev433056.app471224.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Public actions read by onStartCommand. START does no work beyond starting the service.
     */
    public static final String START = "com.mivorio.dev433056.app471224.AudioCache.action.START";
    public static final String SAVE_CACHE = "com.mivorio.dev433056.app471224.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE = "com.mivorio.dev433056.app471224.AudioCache.action.LOAD_CACHE";
    public static final String SET_ITEM = "com.mivorio.dev433056.app471224.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD = "com.mivorio.dev433056.app471224.AudioCache.action.DOWNLOAD";
    public static final String DELETE = "com.mivorio.dev433056.app471224.AudioCache.action.DELETE";

    /**
     * Holds the cache file whose contents are in the map. It is set only when a LOADED result
     * arrives. While it is empty, queueFile loads directly, and the save in onDestroy is skipped
     * because saveCache ignores empty names.
     */
    private String loadedFileName = "";

    private boolean saving;
    private boolean loading;
    /**
     * Hold the save and load in flight. Results whose file name differs are ignored, and a repeat
     * request for the same name is skipped until its result clears the field back to "".
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Holds the cache file to load after the current save reports SAVED, CANCELLED or ERROR. It is
     * set by queueFile and cleared once its load starts.
     */
    private String pendingFileName = "";

    /**
     * The map is replaced in onCreate, replaced again by each loaded map, and set to null in
     * onDestroy. Every assignment is an AudioCacheMap, which is why saveCache can cast it.
     */
    private CacheHandle cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * External listener that receives each status change after it has been broadcast as
     * STATUS_CHANGE.
     */
    private CacheListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, which gives the client
        // the CacheHandle methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all of them had unbound.
        return true;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // DOWNLOAD and DELETE read the URI from FROM_URI. Their boolean results are dropped, so
        // callers learn the outcome only from broadcasts.
        String action = intent.getAction();
        if (action.equals(START) == false) {
            if (action.equals(SAVE_CACHE)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");

                // Default cache file name
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.mivorio.dev433056.app471224_cache.dat";
                }
                saveCache(fileName);
            } else if (action.equals(LOAD_CACHE)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");

                // Default cache file name
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.mivorio.dev433056.app471224_cache.dat";
                }
                loadCache(fileName);
            } else if (action.equals(SET_ITEM)) {
                // Nothing to do for this action
            } else if (action.equals(DOWNLOAD)) {
                String file = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev433056.app471224.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", false);

                download(file, overwrite, autoplay);
            } else if (action.equals(DELETE)) {
                String file = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");

                deleteFile(file);
            }
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service just
        // to redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // A null map, or one that is the same object as AudioCacheMap.loadedCache, is replaced by
        // a fresh map, so the service does not start out on that shared instance.
        if (cache == null || cache == AudioCacheMap.loadedCache) {
            cache = new AudioCacheMap();
        }
        // This wrapper broadcasts each status change and then forwards it to the external
        // listener. It is attached again in the loader receiver because a loaded map is a new
        // object without it.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String url, final CacheItem.CacheState state) {
                broadcastStatus(url, state);
                if (listener != null) {
                    listener.onStatusChanged(url, state);
                }
            }
        });

        // Setup to listen for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only once. Its filter lists the helper's
            // result actions plus category DEFAULT.
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev433056.app471224.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev433056.app471224.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev433056.app471224.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev433056.app471224.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Setup to listen for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // A save or load state left from before registration is reset, so the first
                // request for any name is not skipped as a duplicate.
                saving = false;
                savingFileName = "";
            }
        }

        // Setup to listen for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so other apps
        // cannot deliver to them. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the in-flight names cleared before the final save.
        // Clearing savingFileName means that save is never skipped as a repeat, but its result
        // will no longer be received.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The save must run before the map is set to null, because saveCache puts that map into
        // the intent and does nothing when it is null.
        saveCache(loadedFileName);
        // Clearing the map's listener detaches the broadcasting wrapper. After the map is set to
        // null, every getter returns its default and every setter does nothing.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /*****************************************************************************************/

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev433056.app471224.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (cache.contains(file)) {
                        // The TO_PATH reported by the downloader is passed on unchanged in
                        // FILE_DOWNLOADING.
                        String path = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.TO_PATH");

                        cache.setStatus(file, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(file, path);
                    }
                }
            }
            if ("com.mivorio.dev433056.app471224.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (cache.contains(file)) {
                        String path = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.TO_PATH");

                        // Marking the entry complete lets a later download with overwrite false
                        // reuse the file instead of fetching it again. The autoplay flag echoed by
                        // the downloader is forwarded.
                        cache.setComplete(file, true);
                        cache.setStatus(file, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", false);
                        broadcastDownloaded(file, path, autoplay);
                    }
                }
            } else if ("com.mivorio.dev433056.app471224.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (cache.contains(file)) {
                        // A cancellation only sets the status. No FILE_CANCELLED broadcast is sent
                        // for downloads.
                        cache.setStatus(file, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev433056.app471224.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (cache.contains(file)) {
                        String message;

                        cache.setStatus(file, CacheItem.CacheState.ERROR);
                        message = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the URI. Otherwise the generic error
                        // is sent, which has an empty FILE extra and no URI.
                        if (message != null && message.length() > 0) {
                            broadcastError(file, message);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports a download in progress with the source URI and the target path.
     */
    void broadcastDownloading(final String file, final String path) {
        Intent intent = new Intent();
        intent.setAction(FILE_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", file);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String file, final String path, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(FILE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", file);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.TO_PATH", path);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sent by download when a complete entry's file already exists on disk. It carries the stored
     * path and the caller's autoplay flag in place of a new download.
     */
    void broadcastAlreadyInCache(final String file, final String path, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", file);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.TO_PATH", path);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sends FILE_ERROR with the given text in the FILE extra and no ERROR_MESSAGE extra.
     */
    void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(FILE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FILE", message);
        sendBroadcast(intent);
    }

    /**
     * Used by the downloader receiver and by failed deletes. Receivers get both the URI and the
     * message.
     */
    void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(FILE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Sends FILE_ERROR with an empty FILE extra. It is used for saver and loader errors and for
     * download errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(FILE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations. The FILENAME extra holds the cache file name,
     * so the action alone does not tell a save from a load.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(FILE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /*****************************************************************************************/

    private void saveCache(String fileName) {
        // The map goes to AudioCacheSaver as a Parcelable extra. Example: with "a" loaded,
        // queueFile("b") starts a save of "a". A second queueFile("c") before the result only
        // changes the pending name to "c", because savingFileName is still "a".
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);

                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Each of the three save outcomes clears the save in flight and then starts the pending load.
     * A queued switch therefore goes ahead even when the save was cancelled or failed. Results for
     * any other file name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reports a finished save with the cache file name.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(FILE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /*****************************************************************************************/

    final void loadCache(String fileName) {
        // Only the file name goes to AudioCacheLoader. A second request for the name already
        // loading is skipped, and the pending name is cleared if it matches. No check is made
        // against a save in flight; queueFile orders the save first.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(loadingFileName) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);

                loading = true;
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only a LOADED result for the name in flight changes the map. CANCELLED and ERROR just clear
     * the load in flight, leaving the current map and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The whole map is replaced by the one carried in AUDIO_CACHE. Entries and
                    // states from the previous map are not merged in.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev433056.app471224.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map needs the same broadcasting wrapper that onCreate attached, or
                    // its status changes would not reach broadcasts or the external listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String url, final CacheItem.CacheState state) {
                            broadcastStatus(url, state);
                            if (listener != null) {
                                listener.onStatusChanged(url, state);
                            }
                        }
                    });
                    // The loaded broadcast goes out before loadingFileName is cleared, and only
                    // after the map and its listener are in place.
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Reports a finished load with the cache file name.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(FILE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /*****************************************************************************************/

    @Override
    public final CacheItem getItem(final String fileName) {
        // Returns CacheItem.empty() once the map has been set to null.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final boolean contains(final String fileName) {
        return cache != null ? cache.contains(fileName) : false;
    }

    // Saves the currently loaded cache first when another cache file is requested
    public final void queueFile(final String fileName) {
        // Three cases. With nothing loaded, the load starts at once. With a different file loaded,
        // the new name waits as pending while the current one is saved. Example: "a" is loaded and
        // queueFile("b") runs; SAVED for "a" starts loadCache("b"), and LOADED then sets
        // loadedFileName to "b". With the same file loaded, any pending switch is dropped. An
        // empty name is ignored.
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (fileName.equals(loadedFileName) == false) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /*****************************************************************************************/

    public final void cancelDownload(final String fileName) {
        // Only an entry in DOWNLOADING state gets a CANCEL command addressed to FileDownloader.
        // The CANCELLED status is set later, when the downloader's broadcast arrives.
        if (cache != null && fileName != null && fileName.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(fileName);
            if (state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev433056.app471224.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", fileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the cached copy is reused or a download is started. Returns false when the
     * map is null, the URI is empty or storage is unavailable.
     */
    public final boolean download(final String file, final boolean overwrite, final boolean autoplay) {
        if (cache != null && file != null && file.length() > 0) {
            // A complete entry is reused only if its file still exists. Example: the entry is
            // complete but the file was removed, so the code falls through and downloads it again
            // under a new path.
            if (overwrite == false && cache.isComplete(file)) {
                String path = cache.getPath(file);
                if (new File(path).exists()) {
                    cache.setStatus(file, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(file, path, autoplay);
                    return true;
                }
            }
            // The caller's overwrite flag only decides whether a cached copy is reused. The
            // command sent to the downloader always carries OVERWRITE false.
            if (AppPrefs.isStorageAvailable()) {
                String acceptHeader = "audio/*";
                String path;

                // The entry is set to QUEUED and given a fresh path from createPath before the
                // command is sent, so the downloader's TO_PATH matches the stored path.
                cache.setStatus(file, CacheItem.CacheState.QUEUED);
                (new File(cache.getCacheFolder())).mkdirs(); // Ensure that cache folder exists

                path = cache.createPath(file);
                cache.setPath(file, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", file);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.TO_PATH", cache.getPath(file));
                intent.putExtra("com.mivorio.dev433056.app471224.extra.ACCEPT_HEADER", acceptHeader);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev433056.app471224.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any complete entry while storage is available, even when the path is empty
     * or the file is already gone. Returns false otherwise.
     */
    public final boolean deleteFile(final String file) {
        if (cache != null && file != null && file.length() > 0) {
            if (AppPrefs.isStorageAvailable() && cache.isComplete(file)) {
                final String path = cache.getPath(file);

                if (path != null && path.length() > 0) {
                    File cachedFile = new File(path);

                    // The file is deleted off this thread by DeleteFileTask, and the entry is
                    // updated only in the callback. A file already missing just resets the entry
                    // to incomplete and READY, with no broadcast.
                    if (cachedFile.exists()) {
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(final boolean deleted) {
                                if (deleted) {
                                    // The service's own setters: the map is null once it is destroyed.
                                    setComplete(file, false);
                                    setStatus(file, CacheItem.CacheState.READY);
                                    broadcastDeleted(file, path);
                                } else {
                                    // On failure the error broadcast carries the URI and a
                                    // localized message that includes the path.
                                    broadcastError(file, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setComplete(file, false);
                        cache.setStatus(file, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a deleted file with its URI and the path it had.
     */
    void broadcastDeleted(final String file, final String path) {
        Intent intent = new Intent();
        intent.setAction(FILE_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", file);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string. A null state would throw a NullPointerException
     * at name().
     */
    final void broadcastStatus(final String url, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FILE", url);
        sendBroadcast(intent);
    }

    /*****************************************************************************************/

    @Override
    public final boolean isComplete(final String uri) {
        return cache != null ? cache.isComplete(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setStatusAndProgress(final String uri, final int progress, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatusAndProgress(uri, progress, status);
        }
    }

    @Override
    public final void setComplete(final String uri, final boolean complete) {
        if (cache != null) {
            cache.setComplete(uri, complete);
        }
    }

    @Override
    public final String getPath(final String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createPath(final String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setPath(final String uri, final String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setProgress(final String file, final int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /*****************************************************************************************/
}
