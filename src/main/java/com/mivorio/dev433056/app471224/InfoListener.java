/*
 * Callback that receives the result of reading one track's metadata.
 */
package com.mivorio.dev433056.app471224;

interface InfoListener {
    // data is null when the metadata could not be read.
    void onTrackInfo(TrackData data);
}
