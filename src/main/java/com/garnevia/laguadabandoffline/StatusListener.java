package com.garnevia.laguadabandoffline;

/**
 * Told each time an AudioCacheMap sets the status of a URI.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
