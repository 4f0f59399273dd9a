/*
 * IntentService that reads the cache file named by the FILENAME extra into a new AudioCacheMap on
 * its worker thread. It stores the map in AudioCacheMap.loadedCache and then broadcasts LOADED
 * with the map parcelled in AUDIO_CACHE. The record layout must match AudioCacheSaver field for
 * field, because the stream has no markers to resync on.
 */
package com.mivorio.dev433056.app471224;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a file written by AudioCacheSaver. A missing file loads as an empty map; a corrupt one
 * gives ERROR. Work cut off by the end of the process does not survive it: QUEUED and
 * DOWNLOADING items come back NONE, PLAYING, STREAMING and PAUSED ones STOPPED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file name, so the method returns without sending any reply.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();

        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    CacheItem item = new CacheItem();
                    String uri = in.readUTF();
                    item.path = in.readUTF();
                    item.downloaded = in.readBoolean();
                    // valueOf throws IllegalArgumentException for a state name it does not know,
                    // and that is reported as ERROR, the same as a truncated file.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    switch (item.state) {
                        case QUEUED:
                        case DOWNLOADING:
                            item.state = CacheItem.CacheState.NONE;
                            break;
                        case PLAYING:
                        case STREAMING:
                        case PAUSED:
                            item.state = CacheItem.CacheState.STOPPED;
                            break;
                        default:
                            break;
                    }
                    // If a uri appears twice in the file, only its last record is kept.
                    cache.items.put(uri, item);
                }
            } finally {
                // Closing in finally releases the file even when a record fails to parse.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A file that does not exist yet is answered as LOADED with an empty map, not as
            // ERROR.
            cache = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            Intent reply = new Intent("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.ERROR");
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);
            sendBroadcast(reply);
            // On error, loadedCache keeps whatever map it held before.
            return;
        }

        // The static field is set before the broadcast, so a receiver can read it as soon as
        // LOADED arrives.
        AudioCacheMap.loadedCache = cache;
        Intent reply = new Intent("com.mivorio.dev433056.app471224.AudioCacheLoader.broadcast.LOADED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);
        reply.putExtra("com.mivorio.dev433056.app471224.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
