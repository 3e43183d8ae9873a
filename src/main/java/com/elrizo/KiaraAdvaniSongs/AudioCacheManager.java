/*
 * Declares the callback that hears a cache entry's new status together with its key.
 */
package com.elrizo.KiaraAdvaniSongs;

/**
 * A keeper of the audio cache, which reports the status changes of its entries.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
