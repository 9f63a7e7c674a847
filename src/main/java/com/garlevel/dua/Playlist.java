package com.garlevel.dua;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details, where it was in playback, and its tracks.
 */
public class Playlist {
    String id;
    String title;
    String location;
    String annotation;
    String creator;
    String image;
    int repeatMode;
    boolean shuffle;
    int currentTrack;
    long position;
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes it to, a file in the app's files folder. Another thread may
     * set state to CANCELLED; a read in progress then stops at the next track.
     */
    public static class PlaylistIo {
        public enum PlaylistIoState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile PlaylistIoState state = PlaylistIoState.PENDING;
        /** When the file was written, as kept in the file. */
        long timestamp;
        private Playlist playlist;

        /** For reading. */
        PlaylistIo() {
        }

        /** For writing the given playlist. */
        PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Content that cannot be parsed ends in the FAILED state without an exception.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         */
        void read(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistIoState.RUNNING;
            String text = readText(context, filename);
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                timestamp = json.getLong("timestamp");
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.location = json.optString("location", null);
                p.annotation = json.optString("annotation", null);
                p.creator = json.optString("creator", null);
                p.image = json.optString("image", null);
                p.repeatMode = json.optInt("repeatMode");
                p.shuffle = json.optBoolean("shuffle");
                p.currentTrack = json.optInt("currentTrack");
                p.position = json.optLong("position");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.location = t.optString("location", null);
                    item.title = t.optString("title", null);
                    item.description = t.optString("description", null);
                    item.trackType = t.optString("trackType", null);
                    p.tracks.add(item);
                }
                playlist = p;
                state = PlaylistIoState.DONE;
            } catch (JSONException e) {
                state = PlaylistIoState.FAILED;
            }
        }

        /** Stamps the playlist with the current time and writes it. */
        void write(Context context, String filename) throws IOException {
            state = PlaylistIoState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("location", playlist.location)
                        .put("annotation", playlist.annotation)
                        .put("creator", playlist.creator)
                        .put("image", playlist.image)
                        .put("repeatMode", playlist.repeatMode)
                        .put("shuffle", playlist.shuffle)
                        .put("currentTrack", playlist.currentTrack)
                        .put("position", playlist.position);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("location", item.location)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                writeText(context, filename, json.toString());
                state = PlaylistIoState.DONE;
            } catch (JSONException e) {
                state = PlaylistIoState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistIoState.FAILED;
                throw e;
            }
        }

        /**
         * The whole text of a file in the app's files folder.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         */
        static String readText(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }

        /** Replaces a file in the app's files folder with the text. */
        static void writeText(Context context, String filename, String text) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == PlaylistIoState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistIoState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistIoState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistIoState.FAILED;
        }
    }

    /**
     * Builds a playlist from arrays of track details, carrying over the details set on it.
     */
    public static class PlaylistExpander {
        String title;
        String annotation;
        String creator;
        String image;
        int repeatMode;
        boolean shuffle;
        int currentTrack;
        long position;
        private final String id;
        private volatile PlaylistIo.PlaylistIoState state = PlaylistIo.PlaylistIoState.PENDING;
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Makes one track per entry of files; a missing entry of the other arrays is "". */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistIo.PlaylistIoState.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.annotation = annotation;
            p.creator = creator;
            p.image = image;
            p.repeatMode = repeatMode;
            p.shuffle = shuffle;
            p.currentTrack = currentTrack;
            p.position = position;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = new AudioItem();
                item.location = files[i];
                item.title = entry(titles, i);
                item.description = entry(descriptions, i);
                item.trackType = entry(trackTypes, i);
                p.tracks.add(item);
            }
            playlist = p;
            state = PlaylistIo.PlaylistIoState.DONE;
            return this;
        }

        private static String entry(String[] values, int i) {
            return (values != null && i < values.length) ? values[i] : "";
        }

        /** @return the playlist built, or null once cancelled */
        Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }

        void cancel() {
            state = PlaylistIo.PlaylistIoState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistIo.PlaylistIoState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistIo.PlaylistIoState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistIo.PlaylistIoState.RUNNING;
        }
    }
}
