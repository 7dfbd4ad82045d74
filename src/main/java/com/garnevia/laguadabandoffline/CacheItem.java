package com.garnevia.laguadabandoffline;

/**
 * The cache record of one source URI.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The file's name in the cache map's directory; null until a download is planned.
     */
    String fileName;
    /**
     * Set while a downloaded copy is kept.
     */
    boolean cached;
    Status status = Status.NONE;
    /**
     * Where playback resumes, in milliseconds.
     */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
