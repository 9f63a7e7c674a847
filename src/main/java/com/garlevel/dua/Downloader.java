/*
 * download registers a one-off local broadcast receiver, then starts AudioCacheService with the
 * url. The receiver maps the service's broadcasts to the callback: an error gives status -1, and a
 * status change for this url gives -3 when cancelled and -2 otherwise. A downloaded or cached
 * broadcast for this url gives the result. It unregisters itself on error, cancel or result, so
 * each call reports one ending.
 */
package com.garlevel.dua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches a url through AudioCacheService and follows its broadcasts until the url ends.
 */
class Downloader {
    interface DownloadCallback {
        void onDownloadResult(DownloadResult result);

        /** Status -1: the service's error, with its message; -3: cancelled; -2: any other status change. */
        void onDownloadStatus(String file, int status);
    }

    private final Context context;

    Downloader(Context context) {
        this.context = context;
    }

    void download(final String url, final DownloadCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(AudioCacheService.BCastDownloaded);
        filter.addAction(AudioCacheService.BCastCached);
        filter.addAction(AudioCacheService.BCastError);
        filter.addAction(AudioCacheService.BCastStatusChange);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so a broadcast sent quickly is
        // not missed.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (AudioCacheService.BCastError.equals(action)) {
                    // Any error broadcast ends this download, whatever url it concerns, since the
                    // error intent is not checked against url.
                    broadcastManager.unregisterReceiver(this);
                    callback.onDownloadStatus(intent.getStringExtra("com.garlevel.dua.extra.ERROR_MESSAGE"), -1);
                } else if (AudioCacheService.BCastStatusChange.equals(action)) {
                    if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                        boolean cancelled = CacheItem.CacheItemStatus.CANCELLED.name()
                                .equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
                        if (cancelled) {
                            broadcastManager.unregisterReceiver(this);
                        }
                        callback.onDownloadStatus(url, cancelled ? -3 : -2);
                    }
                } else if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onDownloadResult(
                            new DownloadResult(url, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
                }
            }
        }, filter);
        context.startService(new Intent(context, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
    }
}
