/*
 * Mutable record of one cached URL, read and written through its public fields. A new item starts
 * READY, with an empty file path, zero size, downloaded false and statusPosition 0.
 */
package com.elrizo.KiaraAdvaniSongs;

/**
 * One entry of the audio cache: the URL of a file, where it is downloaded to, and how far.
 */
public class CacheItem {
    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String url;
    public String filePath = "";
    public long size;
    public boolean downloaded;
    public Status status = Status.READY;
    /**
     * The position given with the last status set through setStatusAt.
     */
    public int statusPosition;

    public CacheItem(String url) {
        this.url = url;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
