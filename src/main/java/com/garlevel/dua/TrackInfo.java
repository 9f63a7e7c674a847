package com.garlevel.dua;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * What a track's file says of itself. A detail the file lacks is "".
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;

    /**
     * @return the file's details, or null when it holds none of them
     * @throws RuntimeException when the file cannot be read
     */
    static TrackInfo read(String fileName) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileName);
            TrackInfo info = new TrackInfo();
            info.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return (info.artist + info.album + info.year + info.genre).isEmpty() ? null : info;
        } finally {
            retriever.release();
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Reads a file's details on a worker thread, then hands them to the callback on the main
     * thread, or runs onError there when the file cannot be read.
     */
    static class Lookup extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;
        private final Runnable onError;
        private volatile boolean failed;

        Lookup(TrackInfoCallback callback, Runnable onError) {
            this.callback = callback;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(String... fileName) {
            try {
                return read(fileName[0]);
            } catch (IOException | RuntimeException e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (failed) {
                onError.run();
            } else {
                callback.onTrackInfo(info);
            }
        }
    }
}
