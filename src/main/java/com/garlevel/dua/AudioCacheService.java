/*
 * Keeps track of cached audio downloads for one selected cache file and hands the actual work to
 * other services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches a URL, and AudioCacheUpdater records a finished download into a cache file that is not
 * the current one. Four inner receivers take their local broadcasts and update the active map,
 * cacheMap, which belongs to currentFile. Other maps sit in a static registry keyed by file name.
 * activeTasks and queuedUrls count downloads in flight. The service stays in the foreground while
 * that count is above zero, and when the count reaches zero it saves the current map if it changed
 * since the last save. Each change is passed on to the app as a local broadcast using the BCast
 * action names.
 */
package com.garlevel.dua;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the actions in onStartCommand, and as a bound one,
 * whose public methods are reached through the LocalBinder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

/////////////////////////////////////////////////////////////////////////////
////                         STATIC METHODS                               ///
/////////////////////////////////////////////////////////////////////////////

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Writes to the static registry shared by every instance. Empty or null keys are ignored.
     * ConcurrentHashMap accepts neither null keys nor null values, so a null map is turned into a
     * removal instead of a put.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                // The registry is created lazily on the first valid put, so getCacheMap must cope
                // with it still being null.
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (map != null) {
                    AudioCacheService.cacheMaps.put(key, map);
                } else {
                    // Passing null unregisters the name, for example putCacheMap("a.json", null)
                    // drops whatever map "a.json" had.
                    AudioCacheService.cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before anything was ever registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 &&
                AudioCacheService.cacheMaps != null) {
            return (AudioCacheService.cacheMaps.get(key));
        } else {
            return (null);
        }
    }

/////////////////////////////////////////////////////////////////////////////
////                        INSTANCE VARIABLES                            ///
/////////////////////////////////////////////////////////////////////////////

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the three outcomes of a save. A result counts only when its file name matches
         * savingFile, so results for a save this instance no longer waits on are ignored. Every
         * outcome clears savingFile, which lets startSaving accept that name again, and then
         * starts any load deferred in pendingFile. Only SAVED advances lastSaveMillis, so after a
         * cancel or error hasChanged stays true and the next saveIfChanged tries again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fn;

            if ("com.garlevel.dua.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.equals(savingFile)) {
                    // Stamping the save time makes hasChanged false until the next change. For
                    // example, a change at 1000 ms and a save at 1500 ms give 1000 > 1500, which
                    // is false.
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(fn);
                    // Cleared only after broadcastSaved, so savingFile still names the file while
                    // listeners are notified.
                    savingFile = "";

                    // A deferred load starts only once the save of the same instance has ended, so
                    // a file is not read while it is being written.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // loadFile already clears pendingFile when the names match. This also
                        // clears it when loadFile ignored the name because that file was already
                        // loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.garlevel.dua.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.equals(savingFile)) {
                    // Uses the same BCastCancelled action that a cancelled load uses, so listeners
                    // tell the two apart only by the file name extra.
                    broadcastCancelled(fn);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.garlevel.dua.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.equals(savingFile)) {
                    // broadcastError carries an empty file extra, so listeners learn that a save
                    // failed but not which file.
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. In the
     * normal mode currentFile is loaded. In merge mode, started by mergeAndDelete, another cache
     * file is folded into the current map and then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fn;

            if ("com.garlevel.dua.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fn = intent.getStringExtra(EXTRA_FILENAME);
                // A result without a file name is dropped, whichever mode it came from.
                if (fn != null && fn.length() > 0) {
                    // Defaults to false, so a result without the extra is treated as a normal
                    // load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.dua.extra.MERGE_AND_DELETE",
                            false);

                    if (mergeAndDelete) {
                        boolean load = false;

                        // Only a file other than the current one is merged. A result for
                        // currentFile in merge mode falls through with load still false, so
                        // nothing is broadcast.
                        if (!fn.equals(currentFile)) {
                            // The map to merge is taken from the static registry under fn. If
                            // nothing is registered there, the result is ignored and no deletion
                            // or flagging happens.
                            AudioCacheMap priorAcMap = getCacheMap(fn);

                            if (priorAcMap != null) {
                                // Points the adopted map's callbacks at this service, so its
                                // deletions and status changes become this service's broadcasts.
                                priorAcMap.deleteCallback = deleteCallback;
                                priorAcMap.statusCallback = statusCallback;
                                // Entries from the current map are merged into the older file's
                                // map, and that map then becomes the current one. The identity
                                // check skips merging a map into itself.
                                if (priorAcMap != cacheMap &&
                                        cacheMap != null) {
                                    priorAcMap.merge(cacheMap);
                                }
                                cacheMap = priorAcMap;
                                // The current file's registry entry now refers to the merged map,
                                // not to the one it replaced.
                                putCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The file is deleted in the background
                                // and the result is ignored.
                                File f = getFileStreamPath(fn);
                                String path = f.getAbsolutePath();

                                if (f.exists()) {
                                    FileDeleteTask fdTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            });
                                    fdTask.execute(path);
                                }

                                // Flags the name in preferences so mergeAndDelete skips it from
                                // now on, then drops its registry entry so the merged data stays
                                // reachable only under currentFile.
                                markNotFound(AudioCacheService.this, fn);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fn);
                                }
                                load = true;
                            }
                        }

                        if (load) {
                            // Marking a change makes the next saveIfChanged write the merged map
                            // under currentFile.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    } else if (fn.equals(currentFile)) {
                        // loadingFile is cleared only after this call. If nothing is registered
                        // under fn, the loadFile inside switchToFile sees fn equal to loadingFile
                        // and does not start a second load.
                        switchToFile(fn, true);
                        if (fn.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(fn);
                        loadingFile = "";
                    }
                }
            } else if ("com.garlevel.dua.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fn = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the load in flight is reported.
                if (fn != null && fn.equals(loadingFile)) {
                    broadcastCancelled(fn);
                    loadingFile = "";
                }
            } else if ("com.garlevel.dua.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fn = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.dua.extra.MERGE_AND_DELETE",
                        false);

                // In merge mode a missing file is only flagged, so it is not tried again. No error
                // is reported, because the user did not ask for that file.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fn);
                } else {
                    if (fn != null && fn.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.garlevel.dua.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fn = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.dua.extra.MERGE_AND_DELETE",
                        false);

                // Merge-mode errors are dropped without flagging the file, so a later
                // mergeAndDelete may retry it.
                if (!mergeAndDelete) {
                    if (fn != null && fn.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. The AUDIO_CACHE_FILENAME extra holds the currentFile that
     * was active when the download was requested, which tells apart downloads that belong to
     * another cache file. An event is applied to the current map when it is for the current file
     * or when its URL is already known to that map. A finished download for another file is passed
     * on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fn;
            boolean forCurrentFile;
            boolean autoplay;

            fn = intent.getStringExtra("com.garlevel.dua.extra.AUDIO_CACHE_FILENAME");
            // For example, a download requested while "a" was current reports fn "a". After a
            // switch to "b", forCurrentFile is false for it.
            forCurrentFile = (fn != null && fn.equals(currentFile));

            if ("com.garlevel.dua.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0) {
                    // Accepts events for URLs the current map already holds, even when they were
                    // queued under a different file name.
                    if (forCurrentFile || cacheMap.isLoaded(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Adding the URL to queuedUrls makes its later DOWNLOADED, CANCELLED or
                        // ERROR event count against activeTasks, even if this instance did not
                        // enqueue it.
                        addQueued(url);
                        broadcastDownloading(url, path);
                    }
                }
            }

            // A separate check rather than an else-branch, tested after the DOWNLOADING block.
            if ("com.garlevel.dua.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.isLoaded(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        boolean queued = false;

                        // Marked persisted before the status changes, so anything reacting to the
                        // DOWNLOADED status sees the file as kept.
                        cacheMap.setPersisted(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        autoplay = intent.getBooleanExtra("com.garlevel.dua.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent supplied to enqueueDownload travels with the
                            // download and is fired here. If it has been cancelled, send throws
                            // CanceledException, which is ignored.
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the URL is removed below, because isQueued would be false
                        // afterwards.
                        if (forCurrentFile || isQueued(url)) {
                            queued = true;
                        }
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                // An empty set is replaced by null, so isQueued's null check also
                                // covers the empty case.
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(url, path);
                        if (queued) {
                            // The count is kept at zero or above. When it reaches zero, the
                            // current map is saved if it changed and stopForeground(true) removes
                            // the download notification along with the foreground state.
                            --activeTasks;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the current map accepted the event, so a download for
                    // another file is always passed to the updater when all three values are
                    // present.
                    if (!forCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The download belongs to another cache file: let the updater record it there
                        if (fn != null &&
                                !fn.isEmpty() &&
                                url != null &&
                                !url.isEmpty() &&
                                path != null &&
                                !path.isEmpty()) {
                            Intent sdIntent = new Intent("com.garlevel.dua.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // All original extras are copied first, so the autoplay flag and
                            // PendingIntent reach the updater. The three keys it reads are then
                            // set explicitly.
                            sdIntent.putExtras(intent.getExtras());

                            sdIntent.putExtra("com.garlevel.dua.extra.AUDIO_CACHE_FILENAME",
                                    fn);
                            sdIntent.putExtra("com.garlevel.dua.extra.KEY",
                                    url);
                            sdIntent.putExtra("com.garlevel.dua.extra.PATH",
                                    path);

                            // From Android O, background starts must use startForegroundService,
                            // and the started service is then required to call startForeground
                            // promptly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                AudioCacheService.this.startForegroundService(sdIntent);
                            } else {
                                AudioCacheService.this.startService(sdIntent);
                            }
                        }
                    }
                }
            } else if ("com.garlevel.dua.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.isLoaded(url)) {
                        // Both values default to 0 when missing.
                        long progress = intent.getLongExtra("com.garlevel.dua.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.garlevel.dua.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String text = "";

                        if (path != null) {
                            text = path;
                            // Keeps only the last path segment for the notification text. For
                            // example, "/data/cache/a.mp3" gives "a.mp3". A backslash is searched
                            // for only when there is no slash, and a path with neither is shown
                            // whole.
                            int p = text.lastIndexOf('/');
                            if (p < 0) {
                                p = text.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                text = text.substring(p + 1);
                            }
                        }

                        // The shared builder is reused, so the title, icon and ongoing flag set in
                        // getNotificationBuilder stay, and only the text and progress change.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place instead of a second one appearing.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garlevel.dua.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.isLoaded(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                        // The same bookkeeping as for a finished download: only a counted URL
                        // decrements activeTasks, and the last one triggers the save and leaves
                        // the foreground.
                        if (forCurrentFile || isQueued(url)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            --activeTasks;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garlevel.dua.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0) {
                    if (forCurrentFile || cacheMap.isLoaded(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                        String mesg = intent.getStringExtra("com.garlevel.dua.extra.ERROR_MESSAGE");
                        // With a message, the broadcast carries the message and the URL, like
                        // broadcastErrorMessage. Without one, it falls back to broadcastError,
                        // which names no file.
                        if (mesg != null && mesg.length() > 0) {
                            Intent rsp = new Intent();
                            rsp.setAction(BCastError);
                            rsp.addCategory(Intent.CATEGORY_DEFAULT);
                            rsp.putExtra("com.garlevel.dua.extra.ERROR_MESSAGE", mesg);
                            rsp.putExtra(EXTRA_FILE, url);
                            broadcastManager.sendBroadcast(rsp);
                        } else {
                            broadcastError();
                        }

                        if (forCurrentFile || isQueued(url)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            --activeTasks;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into a cache file that is
     * not current. The URL comes in the KEY extra. activeTasks goes down only for URLs still in
     * queuedUrls, which prevents counting twice when the downloader receiver has already removed
     * the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garlevel.dua.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.garlevel.dua.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.garlevel.dua.extra.PATH");
                    // Carries the same autoplay flag that was copied into the updater intent.
                    boolean started = intent.getBooleanExtra("com.garlevel.dua.extra.AUTOPLAY", false);

                    if (started) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Listeners hear of the download either way. Only the bookkeeping depends on
                    // whether this instance still counts the URL.
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.garlevel.dua.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.garlevel.dua.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancel from the updater broadcasts nothing. It only releases the task
                    // count if the URL is still counted.
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garlevel.dua.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.garlevel.dua.extra.KEY");
                if (url != null && url.length() > 0) {
                    // As with a cancel, an error is not broadcast here. It only releases the task
                    // count.
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts, turning delete results into DELETED or
     * ERROR broadcasts. The error text is the unable_to_delete_file string formatted with the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteCallback is already set here.
     * statusCallback is declared later, so it is attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Set in onCreate. Every broadcast method relies on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra receiver of status changes, called after the broadcast when it is non-null.
     */
    private CacheStatusListener.StatusCallback statusListener;
    /**
     * Each status change also stamps lastChangeMillis, so status updates alone make hasChanged
     * true and lead to a later save.
     */
    private CacheStatusListener.StatusCallback statusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChange(url, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * An empty string means no file is selected. Saves and loads given an empty name fall back to
     * this value, and are skipped when it is empty too.
     */
    private String currentFile = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save in flight, or "" when none. startSaving refuses to start a second save of
     * the same name.
     */
    private String savingFile;
    /**
     * A load to run once the current save ends. It is cleared when loadFile starts that name.
     */
    private String pendingFile = "";
    /**
     * Name of the load in flight, or "" when none. It stops loadFile from starting the same file
     * twice.
     */
    private String loadingFile;
    /**
     * Number of downloads this instance counts as running. It never goes below zero, and the
     * foreground notification is held while it is above zero.
     */
    private int activeTasks;
    /**
     * URLs counted in activeTasks, null when there are none.
     */
    private Set<String> queuedUrls;
    /**
     * Time of the last status change or merge, compared with lastSaveMillis in hasChanged.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;

/////////////////////////////////////////////////////////////////////////////
////                        INSTANCE METHODS                              ///
/////////////////////////////////////////////////////////////////////////////

    private void saveIfChanged() {
        // Saves only the current map and only under currentFile. startSaving ignores the call when
        // currentFile is empty.
        if (hasChanged()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Saves the current map under any name, with no change check.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private void addQueued(String key) {
        if (queuedUrls == null) {
            // ArraySet ignores a URL added twice, so the set holds each URL once even when several
            // DOWNLOADING events arrive.
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(key);
    }

    /**
     * Built once and reused. Later callers overwrite only what they set, so a progress bar from a
     * PROGRESS event stays on the builder for the next build. The "audio_cache" channel id matches
     * the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return (notificationBuilder);
    }

/////////////////////////////////////////////////////////////////////////////
////                     SERVICE-CONFIG METHODS                           ///
/////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which clients call the
        // public methods directly.
        return (new LocalBinder<AudioCacheService>(this));
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any receiver is registered, and the channel
        // before any startForeground posts to it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Earlier versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one of this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Attaches status reporting, which the field initializer could not do.
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered once. The null checks keep a repeated onCreate from
        // registering a receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.dua.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garlevel.dua.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garlevel.dua.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garlevel.dua.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garlevel.dua.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.dua.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garlevel.dua.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garlevel.dua.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Setting the in-flight names to "" lets the equals checks in startSaving and loadFile
            // compare against a string instead of null.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.dua.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garlevel.dua.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garlevel.dua.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garlevel.dua.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.dua.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garlevel.dua.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garlevel.dua.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first so no broadcast touches cacheMap after it is cleared.
     * saveIfChanged runs while cacheMap is still set, and startSaving leaves the map in the static
     * registry. With the saver receiver already gone, that save's result is not handled here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            // Detaches the callbacks so a map kept in the registry no longer calls into this
            // service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Does nothing beyond the superclass.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it, which getAction relies on. START and SET_ITEM only bring the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fn;
        String url;
        
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            fn = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to currentFile. If that is empty too, saveCache passes the
            // empty name to startSaving, which ignores it.
            if (fn == null || fn.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fn = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeMillis is newer than
            // lastSaveMillis. Otherwise it always runs.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fn);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            fn = intent.getStringExtra(EXTRA_FILENAME);
            if (fn == null || fn.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fn = currentFile;
                }
            }
            // An empty or null name is ignored by loadFile, as is a name already loading.
            loadFile(fn);

        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra("com.garlevel.dua.extra.AUTOPLAY", false);
            // The PendingIntent extra may be absent, in which case null is passed and nothing
            // fires when the download ends.
            enqueueDownload(url, overwrite, autoPlay, intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // A missing URL extra makes deleteCache return false without doing anything.
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return (Service.START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind for later binds instead of onBind.
        return (true);
    }

/////////////////////////////////////////////////////////////////////////////
////                         CACHE-ITEM METHODS                           ///
/////////////////////////////////////////////////////////////////////////////

    public void selectFile(String filename) {
        // Makes filename the current file. The name must not be null. Selecting the current file
        // again does nothing. If a file was already current, its map is registered and saved
        // before the switch and is not merged. If none was current, retainCache lets entries
        // gathered before any file was chosen merge into the new file's registered map.
        boolean retainCache = false;

        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    retainCache = true;
                }
            }

            // With no map, switchToFile runs with retainCache false, and the new file's map is
            // used as it is.
            switchToFile(filename, retainCache);
        }
    }

    /**
     * Asks AudioCacheLoader to read filename in merge mode. The loader receiver then folds it into
     * the current map and deletes it. Files flagged as not found and the current file are skipped,
     * and an empty name does nothing.
     */
    public void mergeAndDelete(final String filename) {
        boolean cont = true;

        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // The key "notfound_" + filename matches the one markNotFound writes with
                // String.format, so a flagged file is never retried. This class never clears the
                // flag.
                cont = !prefs.getBoolean("notfound_" + filename, false);
            }

            if (cont && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.garlevel.dua.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public boolean startDownload(String url) {
        // A plain download: existing cached files are reused and there is no autoplay.
        return (enqueueDownload(url, false, false, null));
    }

    /**
     * A url that is already queued returns true without being counted again. Otherwise activeTasks
     * is raised and the service goes to the foreground before any of the checks below, and both
     * are undone when no download is started. Returns
     * true if the file was already cached or a download was started, and false when there is no
     * map, the url is empty, or there is no network.
     */
    public boolean enqueueDownload(final String url, boolean overwrite, boolean autoPlay, PendingIntent pi) {
        // The check comes before any counting, so a repeated request for a URL in flight leaves
        // activeTasks unchanged.
        boolean queued = isQueued(url);

        if (queued) {
            return (true);
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            ++activeTasks;
            // Entering the foreground before the checks keeps the service there while the request
            // is handled, whatever the checks find.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null) {
                if (url != null && url.length() > 0) {
                    if (!overwrite && cacheMap.isInCache(url)) {
                        String path = cacheMap.getLocalPath(url);
                        File f = new File(path);

                        // The map may list a path whose file is gone. Only a file that still
                        // exists counts as cached. Otherwise it is downloaded again.
                        if (f.exists()) {
                            cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                            broadcastAlreadyInCache(url, path);
                            --activeTasks;
                            // A cache hit ends its own task at once and, as the last task, saves
                            // if changed, since the status change to READY stamped
                            // lastChangeMillis.
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                            return (true);
                        }
                    }

                    if (NetworkUtil.isConnected()) {
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);

                        // Creates the cache directory before the downloader writes into it.
                        File f = new File(cacheMap.getCacheDir());
                        f.mkdirs();

                        String fn = cacheMap.createPath(url);
                        // The generated path is stored in the map first, so getLocalPath below
                        // returns it as the download target.
                        cacheMap.setPath(url, fn);

                        Intent service = new Intent(AudioCacheService.this, FileDownloader.class);
                        service.putExtra(EXTRA_FROM_URI, url);
                        service.putExtra(EXTRA_TO_PATH, cacheMap.getLocalPath(url));
                        service.putExtra("com.garlevel.dua.extra.ACCEPT_HEADER", "audio/*");
                        service.putExtra("com.garlevel.dua.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the file that is current now. The receivers use
                        // this later to tell whether it still belongs to the current file.
                        service.putExtra("com.garlevel.dua.extra.AUDIO_CACHE_FILENAME", currentFile);
                        service.putExtra("com.garlevel.dua.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pi != null) {
                            service.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                        }
                        // The downloader is always told not to overwrite, whatever overwrite value
                        // the caller gave.
                        service.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> badTypes = new ArrayList<String>();
                        // An HTML response is refused, so the body of an error page is not stored
                        // as audio.
                        badTypes.add("text/html");
                        service.putStringArrayListExtra("com.garlevel.dua.extra.UNACCEPTABLE_MIME_TYPES",
                                badTypes);

                        startService(service);
                        // The URL is queued only after the service start is requested, so the
                        // pending terminal event decrements activeTasks once.
                        addQueued(url);
                        queued = true;
                    }
                }
            }

            if (!queued) {
                // Undoes the earlier increment without saving, since nothing started. If other
                // tasks are still running, the foreground stays.
                --activeTasks;
                if (activeTasks <= 0) {
                    activeTasks = 0;
                    stopForeground(true);
                }
            }
            return (queued);
        }
    }

    /**
     * Sends a cancel to FileDownloader only for URLs whose status is QUEUED or DOWNLOADING. The
     * outcome comes back as a CANCELLED broadcast, handled by the downloader receiver.
     */
    public void cancelDownload(String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                CacheItem.CacheItemStatus status = cacheMap.getStatus(url);
                if (status == CacheItem.CacheItemStatus.QUEUED ||
                        status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.garlevel.dua.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, url);
                    intent.putExtra("com.garlevel.dua.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.garlevel.dua.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Removes the downloaded file for url and keeps the entry as READY and not persisted. It
     * returns true only when a network is connected and the URL is in the cache, and it returns
     * that before the background deletion finishes. Without a connection nothing is deleted and
     * the result is false.
     */
    public boolean deleteCache(final String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                boolean done = NetworkUtil.isConnected();

                if (done) {
                    done = cacheMap.isInCache(url);
                    if (done) {
                        final String path = cacheMap.getLocalPath(url);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);

                            if (f.exists()) {
                                FileDeleteTask fdTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // On success the entry stays in the map, reverted to
                                                // READY and not persisted. On failure the entry is
                                                // left as it was and an error naming the path is
                                                // broadcast.
                                                if (success) {
                                                    cacheMap.setPersisted(url, false);
                                                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                                    broadcastDeleted(url, path);
                                                } else {
                                                    broadcastErrorMessage(url,
                                                            getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }
                                );
                                fdTask.execute(path);
                            } else {
                                // A file that is already gone is treated as deleted, but no
                                // DELETED broadcast is sent.
                                cacheMap.setPersisted(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                            }
                        }
                    }
                }

                return (done);
            }
        }

        return (false);
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return (cacheMap.getItem(url));
        } else {
            return (CacheItem.empty());
        }
    }

    /**
     * Every setter here does nothing once onDestroy has cleared the map.
     */
    public void setItemStatus(String url, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public void setItemPersisted(String url, boolean isPersistent) {
        if (cacheMap != null) {
            cacheMap.setPersisted(url, isPersistent);
        }
    }

    /**
     * Reports false when there is no map, as if the item were not loaded.
     */
    public boolean isItemLoaded(String url) {
        if (cacheMap != null) {
            return (cacheMap.isLoaded(url));
        } else {
            return (false);
        }
    }

    public boolean isInCache(String key) {
        if (cacheMap != null) {
            return (cacheMap.isInCache(key));
        } else {
            return (false);
        }
    }

    /**
     * Returns an empty path when there is no map.
     */
    public String getLocalPath(String key) {
        if (cacheMap != null) {
            return (cacheMap.getLocalPath(key));
        } else {
            return ("");
        }
    }

/////////////////////////////////////////////////////////////////////////////
////                        PRIVATE METHODS                               ///
/////////////////////////////////////////////////////////////////////////////

    private static void markNotFound(Context ctx, String fn) {
        if (fn != null && fn.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(String.format("notfound_%s", fn), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * On a registry miss, a new empty map is registered under filename and a load is started, so
     * current entries are not carried over whatever retainCache is. On a hit, the registered map
     * is adopted and, with retainCache, the current entries are merged into it first. currentFile
     * changes last, after the load has been requested.
     */
    private void switchToFile(String filename, boolean retainCache) {
        AudioCacheMap priorAcMap = getCacheMap(filename);
        if (priorAcMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            priorAcMap.deleteCallback = deleteCallback;
            priorAcMap.statusCallback = statusCallback;
            if (retainCache && cacheMap != null && priorAcMap != cacheMap) {
                priorAcMap.merge(cacheMap);
            }
            cacheMap = priorAcMap;
        }
        currentFile = filename;
    }

    void loadFile(String fn) {
        if (fn != null && fn.length() > 0) {
            // A file already loading is not requested twice. The loader receiver clears
            // loadingFile when the load finishes or is cancelled.
            if (!fn.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fn);
                loadingFile = fn;
                startService(intent);
                // Starting the deferred file directly also consumes it, so the saver receiver does
                // not start it again.
                if (fn.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    private boolean hasChanged() {
        // True when a change is newer than the last save. Both start at 0, so a new instance
        // reports false until the first change.
        return (lastChangeMillis > lastSaveMillis);
    }

    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A save of a name already being saved is dropped, not queued. A different name may
            // start while one is in flight, replacing savingFile.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map is registered under filename before the saver is started.
                putCacheMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioCacheService.this.startForegroundService(intent);
                } else {
                    AudioCacheService.this.startService(intent);
                }
            }
        }
    }

    private boolean isQueued(String key) {
        // Also false for a null key or when no URL is queued.
        return (queuedUrls != null && key != null && queuedUrls.contains(key));
    }

/////////////////////////////////////////////////////////////////////////////
////                             BROADCASTS                               ///
/////////////////////////////////////////////////////////////////////////////

    public final static String ACTION_START = "com.garlevel.dua.AudioCache.action.START";
    public final static String ACTION_SET_ITEM = "com.garlevel.dua.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.garlevel.dua.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.garlevel.dua.AudioCache.action.DELETE";
    public final static String ACTION_SAVE_CACHE = "com.garlevel.dua.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.garlevel.dua.AudioCache.action.LOAD_CACHE";

    /**
     * Extra keys shared with the services this one starts and with the receivers of its
     * broadcasts.
     */
    public final static String EXTRA_FROM_URI = "com.garlevel.dua.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.garlevel.dua.extra.TO_PATH";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.garlevel.dua.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_STATUS = "com.garlevel.dua.extra.STATUS";
    public final static String EXTRA_FILE = "com.garlevel.dua.extra.FILE";
    public final static String EXTRA_FILENAME = "com.garlevel.dua.extra.FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.garlevel.dua.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.garlevel.dua.extra.OVERWRITE";

    /**
     * Actions of the broadcasts this service sends about its own state.
     */
    public final static String BCastStatusChange = "com.garlevel.dua.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BCastDownloading = "com.garlevel.dua.AudioCache.broadcast.DOWNLOADING";
    public final static String BCastDownloaded = "com.garlevel.dua.AudioCache.broadcast.DOWNLOADED";
    public final static String BCastDeleted = "com.garlevel.dua.AudioCache.broadcast.DELETED";
    public final static String BCastCached = "com.garlevel.dua.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BCastError = "com.garlevel.dua.AudioCache.broadcast.ERROR";
    public final static String BCastLoaded = "com.garlevel.dua.AudioCache.broadcast.LOADED";
    public final static String BCastCancelled = "com.garlevel.dua.AudioCache.broadcast.CANCELLED";
    public final static String BCastSaved = "com.garlevel.dua.AudioCache.broadcast.SAVED";

    /**
     * The status is sent as the enum constant's name and the URL under EXTRA_FILE, so receivers
     * turn it back with valueOf.
     */
    final void broadcastStatusChange(String url, CacheItem.CacheItemStatus status) {
        Intent rsp = new Intent();
        rsp.setAction(BCastStatusChange);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_STATUS, status.name());
        rsp.putExtra(EXTRA_FILE, url);

        broadcastManager.sendBroadcast(rsp);
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so it stays
     * inside this process and reaches only receivers whose filters list that category.
     */
    final void broadcastDownloading(String url, String toPath) {
        Intent rsp = new Intent();
        rsp.setAction(BCastDownloading);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FROM_URI, url);
        rsp.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(rsp);
    }

    final void broadcastDownloaded(String url, String toPath) {
        Intent rsp = new Intent();
        rsp.setAction(BCastDownloaded);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FROM_URI, url);
        rsp.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(rsp);
    }

    /**
     * Uses the same URL and path extras as a finished download but a separate action, so listeners
     * can tell a cache hit from a new download.
     */
    final void broadcastAlreadyInCache(String url, String toPath) {
        Intent rsp = new Intent();
        rsp.setAction(BCastCached);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FROM_URI, url);
        rsp.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(rsp);
    }

    final void broadcastDeleted(String url, String toPath) {
        Intent rsp = new Intent();
        rsp.setAction(BCastDeleted);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FROM_URI, url);
        rsp.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(rsp);
    }

    /**
     * The file extra is an empty string, so listeners cannot tell which file or URL failed.
     */
    final void broadcastError() {
        Intent rsp = new Intent();
        rsp.setAction(BCastError);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(rsp);
    }

    /**
     * The message is usually the formatted unable_to_delete_file text, and url is carried under
     * EXTRA_FILE.
     */
    final void broadcastErrorMessage(String url, String mesg) {
        Intent rsp = new Intent();
        rsp.setAction(BCastError);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra("com.garlevel.dua.extra.ERROR_MESSAGE", mesg);
        rsp.putExtra(EXTRA_FILE, url);
        broadcastManager.sendBroadcast(rsp);
    }

    /**
     * Sent both after a normal load of currentFile and after another file has been merged into it.
     * The name extra tells which file.
     */
    final void broadcastLoaded(String filename) {
        Intent rsp = new Intent();
        rsp.setAction(BCastLoaded);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(rsp);
    }

    /**
     * Shared by cancelled saves and cancelled loads, told apart only by the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent rsp = new Intent();
        rsp.setAction(BCastCancelled);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(rsp);
    }

    /**
     * Sent only for the save recorded in savingFile, after lastSaveMillis has been updated.
     */
    final void broadcastSaved(String filename) {
        Intent rsp = new Intent();
        rsp.setAction(BCastSaved);
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(rsp);
    }
}
