/*
 * Handles only the SET_DOWNLOADED action: in the foreground, it marks the url as downloaded at the
 * given path in the file's map and writes the map back. It then broadcasts SAVED with every extra
 * of the request, or ERROR with just the url.
 */
package com.garlevel.dua;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: its registered map, else
 * the file read from disk, else a new map.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;
    private static final String EXTRA_KEY = "com.garlevel.dua.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before the service enters the foreground.
        if (!"com.garlevel.dua.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.garlevel.dua.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(EXTRA_KEY);
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Only a missing file falls back to a new map; other read errors end in the
                    // ERROR broadcast.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(url, intent.getStringExtra("com.garlevel.dua.extra.PATH"));
            // setPath runs first because it clears persisted when it replaces a kept file at
            // another path; setting persisted after it marks the new file as kept.
            map.setPersisted(url, true);
            map.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
            map.write(this, filename);
            // Every extra goes back, so the service gets the autoplay request too.
            result = new Intent("com.garlevel.dua.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.garlevel.dua.AudioCacheUpdater.broadcast.ERROR").putExtra(EXTRA_KEY, url);
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
