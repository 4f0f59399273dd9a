/*
 * doInBackground reads the metadata of the first uri only. onPostExecute then passes the
 * TrackData, or null after setFailed, straight to the listener.
 */
package com.mivorio.dev433056.app471224;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a file at a uri and hands it to the listener; null when it cannot be read.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackData> {
    private final InfoListener listener;

    RemoteInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map accepts network uris. The map is empty, so no
            // extra headers are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackData.read(retriever);
        } catch (RuntimeException e) {
            setFailed();
            return null;
        } finally {
            // release runs on success and on failure so the retriever's native resources are
            // freed. Here it declares IOException.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        listener.onTrackInfo(data);
    }
}
