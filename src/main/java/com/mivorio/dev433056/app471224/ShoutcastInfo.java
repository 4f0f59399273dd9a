/*
 * Holds one parsed status line. parse builds a fresh instance or returns null for malformed input,
 * and empty() supplies a shared instance with zero counts and a blank title.
 */
package com.mivorio.dev433056.app471224;

/**
 * The status line of a Shoutcast server: current listeners, status, peak, max, unique listeners,
 * bitrate and the stream title.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String streamTitle = "";

    // The one "nothing known" instance; callers compare with it by identity.
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    // body: "current,status,peak,max,unique,bitrate,title"; the title may hold commas.
    static ShoutcastInfo parse(String body) {
        if (body == null)
            return null;
        // The limit of 7 keeps any commas inside the title. "3,1,10,100,8,128,Song, Part 2" gives
        // the title "Song, Part 2". Fewer than seven fields gives null.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // The field order differs from the declaration order: status is second, and unique
            // listeners come fifth.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not trimmed itself. Only whitespace at the ends of the whole body was
        // removed above.
        info.streamTitle = fields[6];
        return info;
    }
}
