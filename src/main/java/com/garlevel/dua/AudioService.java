/*
 * Keeps only the most recent playlist from either callback in one static field, replacing the
 * previous one.
 */
package com.garlevel.dua;

/**
 * Receives the playlist that a playlist manager loaded or expanded, and keeps it.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
