/*
 * read fills one instance from a retriever whose data source is already set. textOf turns every
 * null text into "", so callers need no null checks. When no year is tagged, the first four
 * characters of the date key are used instead.
 */
package com.mivorio.dev433056.app471224;

import android.media.MediaMetadataRetriever;

/**
 * The metadata of one audio file: "" for a missing text, null for a missing picture.
 */
final class TrackData {
    String artist = "";
    String album = "";
    String year = "";
    byte[] picture;

    static TrackData read(MediaMetadataRetriever retriever) {
        TrackData data = new TrackData();
        data.artist = textOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        data.album = textOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        data.year = textOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        if (data.year.length() == 0) {
            // A date such as 20190514T000000 starts with its year.
            String date = textOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
            // A date of four characters or fewer, such as "2019", is kept as it is. An absent date
            // leaves the year "".
            data.year = date.length() > 4 ? date.substring(0, 4) : date;
        }
        // null when the file has no embedded picture.
        data.picture = retriever.getEmbeddedPicture();
        return data;
    }

    private static String textOf(String value) {
        return value != null ? value : "";
    }
}
