/*
 * Receives a cache entry's new state, keyed by its track url.
 */
package com.mivorio.dev433056.app471224;

interface CacheListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
