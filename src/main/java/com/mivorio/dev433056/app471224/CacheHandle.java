/*
 * Defines the per-uri cache store: it reads and writes each entry's state, progress, path and
 * completion flag, builds and reports file locations, and accepts one CacheListener.
 */
package com.mivorio.dev433056.app471224;

/**
 * Access to the audio cache entries, keyed by track uri.
 */
interface CacheHandle {
    // Never null: CacheItem.empty() when absent
    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isComplete(String uri);

    CacheItem.CacheState getStatus(String uri);

    // Creates the entry when absent
    void setStatus(String uri, CacheItem.CacheState state);

    void setStatusAndProgress(String uri, int progress, CacheItem.CacheState state);

    void setComplete(String uri, boolean complete);

    String getPath(String uri);

    String getFileName(String uri);

    String createPath(String uri);

    String getCacheFolder();

    void setPath(String uri, String path);

    void setProgress(String uri, int progress);

    void setListener(CacheListener listener);
}
