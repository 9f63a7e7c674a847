/*
 * Tracks, per url, a CacheItem with the file path, download status, progress and whether the file
 * is kept. Getters never add entries and return CacheItem.empty() for unknown urls, while setters
 * create the entry first. Callbacks and file deletions run after the lock is released, reading the
 * volatile callback fields once. read and write convert to and from a JSON object of url to path,
 * status name and persisted flag.
 */
package com.garlevel.dua;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cached files of one audio cache file: url to CacheItem. Every method locks the map, so a
 * worker thread may read it while the main thread changes it. Kept on disk as a JSON object.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String url, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteCallback deleteCallback;
    volatile CacheStatusListener.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean isLoaded(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isInCache(String url) {
        CacheItem item = items.get(url);
        // Needs both a kept file and a non-empty path; an empty() item is never in cache.
        return item != null && item.persisted && item.path.length() > 0;
    }

    synchronized String getLocalPath(String url) {
        return getItem(url).path;
    }

    synchronized CacheItem.CacheItemStatus getStatus(String url) {
        return getItem(url).status;
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Unknown urls get a fresh empty() item that is not stored, so changing it does not change
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Caller must hold the lock; unlike getItem it stores the new item so setters update the map.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /** Adds the url when new; tells statusCallback when the status changes. */
    void setStatus(String url, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            CacheItem item = item(url);
            // An unchanged status returns early, so statusCallback hears only real changes.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // Read once into a local and called outside the lock, so the lock is not held while the
        // callback runs and a concurrent change of the field cannot null it between check and
        // call.
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(url, status);
        }
    }

    synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    synchronized void setPersisted(String url, boolean persisted) {
        item(url).persisted = persisted;
    }

    /** A persisted file at another path is deleted, and the item is no longer persisted. */
    void setPath(String url, String path) {
        String old = null;
        synchronized (this) {
            CacheItem item = item(url);
            // Example: persisted at a/x.mp3, setPath to a/y.mp3 deletes a/x.mp3 and clears
            // persisted; setPath to a/x.mp3 again deletes nothing and keeps persisted.
            if (item.persisted && item.path.length() > 0 && !item.path.equals(path)) {
                old = item.path;
                item.persisted = false;
            }
            item.path = path;
        }
        // The file is deleted after the lock is released; old stays null when nothing needs
        // deleting.
        delete(url, old);
    }

    private void delete(String url, String path) {
        if (path != null) {
            boolean success = new File(path).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(url, path, success);
            }
        }
    }

    /** A folder of the app's cache; Android points java.io.tmpdir there. */
    String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A path in the cache folder named after the url's last segment, never an existing file's. */
    String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getCacheDir(), name);
        // For song.mp3 already present, tries 1_song.mp3, then 2_song.mp3, and so on until a name
        // is free.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDir(), i + "_" + name);
        }
        return file.getPath();
    }

    /** Takes in the other map's urls that this one lacks; for a url both hold, the other's file goes. */
    void merge(AudioCacheMap other) {
        Map<String, String> deletions = new HashMap<>();
        // Locks other before this; the other map's items are added by reference, so both maps then
        // share those CacheItem objects.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem own = items.get(entry.getKey());
                    CacheItem theirs = entry.getValue();
                    if (own == null) {
                        items.put(entry.getKey(), theirs);
                    } else if (theirs.persisted && theirs.path.length() > 0 && !theirs.path.equals(own.path)) {
                        deletions.put(entry.getKey(), theirs.path);
                    }
                }
            }
        }
        for (Map.Entry<String, String> deletion : deletions.entrySet()) {
            delete(deletion.getKey(), deletion.getValue());
        }
    }

    /** @throws java.io.FileNotFoundException when the file is missing */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        String text = Playlist.PlaylistIo.readText(context, filename);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject item = json.getJSONObject(url);
                // A missing key or an unknown status name throws here and becomes an IOException;
                // progress is not stored, so it starts at zero.
                map.items.put(url, new CacheItem(item.getString("path"),
                        CacheItem.CacheItemStatus.valueOf(item.getString("status")),
                        item.getBoolean("persisted")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only the JSON building holds the lock; the text is written to the file after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("persisted", item.persisted));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Playlist.PlaylistIo.writeText(context, filename, json.toString());
    }
}
