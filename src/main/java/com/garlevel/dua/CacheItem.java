/*
 * Mutable record that AudioCacheMap keeps per url and changes in place under its lock.
 */
package com.garlevel.dua;

/**
 * One cached url: where its file is, how its download stands, and whether the file is kept.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path;
    CacheItemStatus status;
    /**
     * Starts at zero and is not part of the JSON that AudioCacheMap reads and writes.
     */
    int progress;
    boolean persisted;

    CacheItem(String path, CacheItemStatus status, boolean persisted) {
        this.path = path;
        this.status = status;
        this.persisted = persisted;
    }

    /** No path, READY, not persisted. */
    public static CacheItem empty() {
        return new CacheItem("", CacheItemStatus.READY, false);
    }
}
