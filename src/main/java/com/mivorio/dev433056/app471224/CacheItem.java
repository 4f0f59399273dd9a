/*
 * Holds one mutable cache entry, and a single shared instance that stands for every uri without an
 * entry.
 */
package com.mivorio.dev433056.app471224;

/**
 * One entry of the audio cache. progress is the download percent while DOWNLOADING, otherwise
 * the saved playback position in milliseconds.
 */
class CacheItem {
    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
    }

    /**
     * One object serves all absent uris, so writing any field here would change every such lookup.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    /**
     * The shared absent item. Callers only read it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
