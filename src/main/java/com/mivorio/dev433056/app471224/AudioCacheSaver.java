/*
 * IntentService that takes a parcelled AudioCacheMap and a file name from its intent and writes
 * the map with a DataOutputStream on its worker thread. It announces the outcome by broadcast.
 * This format is what AudioCacheLoader reads back.
 */
package com.mivorio.dev433056.app471224;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes an AudioCacheMap to an app-private file: the count, then uri, path, downloaded, state
 * name and progress per item. Replies SAVED or ERROR with the requested FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev433056.app471224.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FILENAME");
        String result = "com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.SAVED";

        try {
            // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                // Holding the map's own lock, the one its synchronized methods use, keeps the
                // count and the entries from changing between the two writes.
                synchronized (cache) {
                    out.writeInt(cache.items.size());
                    for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.path);
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(item.state.name());
                        out.writeInt(item.progress);
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed open or write gives ERROR; a partly written file is left as it is.
            result = "com.mivorio.dev433056.app471224.AudioCacheSaver.broadcast.ERROR";
        }

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev433056.app471224.extra.FILENAME", fileName);
        // The reply names the file, so a receiver can match it to its own request.
        sendBroadcast(reply);
    }
}
