/*
 * Background task that opens a MediaMetadataRetriever on one asset's range of its file, builds a
 * TrackData from it and hands the result to an InfoListener once it completes.
 */
package com.mivorio.dev433056.app471224;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset file and hands it to the listener; null when it cannot be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackData> {
    private final InfoListener listener;

    AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's range of the underlying file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackData.read(retriever);
        } catch (RuntimeException e) {
            // If the retriever rejects the data, the task is marked failed and the listener
            // receives null.
            setFailed();
            return null;
        } finally {
            // The retriever and the descriptor are both closed on every path, so the task owns the
            // descriptor it is given.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        listener.onTrackInfo(data);
    }
}
