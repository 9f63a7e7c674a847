/*
 * Only declares the callback that AudioCacheMap.setStatus calls after a url's status changes.
 */
package com.garlevel.dua;

/**
 * Something that is told when a cached url's status changes.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String url, CacheItem.CacheItemStatus status);
    }
}
