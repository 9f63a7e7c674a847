/*
 * Writes, on the service's worker thread and while in the foreground, the map AudioCacheService
 * holds for the named file, then broadcasts SAVED or ERROR with the filename.
 */
package com.garlevel.dua;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for a cache file to that file.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Savers are started with startForegroundService on Android O and later, so they must be in the
     * foreground while they work.
     */
    static void startInForeground(Service service, int notificationId) {
        // Each service passes its own id: 2 here, 3 in AudioCacheUpdater.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Entered before any file work starts.
        startInForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is registered for the filename or the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Leaves the foreground and removes the notification before the result is broadcast, on
        // success and failure alike.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garlevel.dua.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
