/*
 * Map from track uri to CacheItem that downloaders and screens query and update through the
 * CacheHandle methods, each synchronized on the map itself. Status changes are reported to one
 * optional CacheListener while the lock is held. The map is parcelled for intents.
 * AudioCacheLoader and AudioCacheSaver read and write the same fields in the same order, and they
 * work on the items field directly.
 */
package com.mivorio.dev433056.app471224;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track uri. Screens change it from worker threads, so every access holds
 * the map's lock. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheHandle, Parcelable {
    /**
     * The map AudioCacheLoader produced last in this process, or null.
     */
    static AudioCacheMap loadedCache;

    /**
     * Insertion order is kept, so parcels and saved files list entries in the order they were
     * first added.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri yields CacheItem.empty() instead of null, so the getters below need no
        // null checks.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isComplete(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        // setStatus is the only setter that creates an entry; setPath, setProgress and setComplete
        // ignore unknown uris.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        // The listener fires only on a real change, so setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                // The callback runs inside the map's lock, so a listener that blocks holds up
                // every other access to the map.
                listener.onStatusChanged(uri, state);
            }
        }
    }

    @Override
    public synchronized void setStatusAndProgress(String uri, int progress, CacheItem.CacheState state) {
        setStatus(uri, state);
        // The entry exists here because setStatus has just created it if it was missing.
        items.get(uri).progress = progress;
    }

    @Override
    public synchronized void setComplete(String uri, boolean complete) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.downloaded = complete;
        }
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        // The hash keeps apart uris that end in the same name; the name keeps the extension.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // Example: for a uri ending in "my song.mp3" the name is the hex hash, an underscore, then
        // my_song.mp3. Every character other than a letter, digit, dot, underscore or hyphen
        // becomes an underscore.
        return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createPath(String uri) {
        // This only builds the path string; neither the folder nor the file is created here.
        return getCacheFolder() + "/" + getFileName(uri);
    }

    @Override
    public String getCacheFolder() {
        // Depends on MivorioApplication's context being available at the time of the call.
        return MivorioApplication.getAppContext().getExternalFilesDir(null) + "/audio_cache";
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.path = path;
        }
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /*****************************************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel below: uri, path, downloaded as 0 or 1,
        // state name, progress.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            // The state is stored by name, so renaming a CacheState constant breaks reading older
            // parcels and saved files.
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The listener is not restored; a receiver must call setListener again.
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                // valueOf throws for a state name that is not a CacheState constant.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
