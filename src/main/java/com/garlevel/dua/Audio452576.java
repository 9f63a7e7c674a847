/*
 * Lists the shared playlist's titles and shows a tapped track's details in a dialog. onCreate
 * registers playlistReceiver and asks Audio452576_PlaylistManager's service to load the saved
 * playlist; a not-loaded reply starts an expand from resource arrays, and a loaded or expanded
 * reply fills the list. A tap calls showTrackInfo, which shows progress dialog 3 and either shows
 * the item's own details at once or starts a TrackInfo lookup on its file, and a track without a
 * file is downloaded. The callback classes write the track fields, rebuild infoText and swap
 * dialog 3 for dialog 2.
 */
package com.garlevel.dua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of the app's playlist, kept by Audio452576_PlaylistManager. A tap on a track
 * shows its info (dialog 2, after progress dialog 3) and fetches its file through the audio cache.
 */
public class Audio452576 extends ListActivity {
    /**
     * Names the saved playlist for both the load in onCreate and the expand after a failed load.
     */
    private static final String PLAYLIST_FILENAME = "playlist";

    // Set by the download and track info callbacks
    String errorMessage;
    /**
     * Read by updateInfoText and onCreateDialog(2) only when the dialog is built, so they must be
     * set before showDialog(2).
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackLength;
    String trackLocation;
    boolean trackInfoReady;
    private String infoText;
    private Playlist playlist;
    /** The track info lookup under way, if any. */
    private TrackInfo.Lookup trackInfoLookup;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audio452576_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist: build it from the app's track list and save it
                Audio452576_PlaylistManager.setSharedPlaylist(new Playlist());
                // The expand reply arrives through this same receiver and takes the else branch.
                startService(Audio452576_PlaylistManager.expandIntent(Audio452576.this,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILENAME));
            } else {
                playlist = Audio452576_PlaylistManager.getSharedPlaylist();
                List<String> titles = new ArrayList<>();
                for (AudioItem item : playlist.tracks) {
                    titles.add(item.title);
                }
                // Row i is tracks[i].title, so onListItemClick's position indexes playlist.tracks
                // directly.
                setListAdapter(new ArrayAdapter<>(Audio452576.this, android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio452576_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio452576_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio452576_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service starts, so an early reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio452576_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AudioItem item = playlist.tracks.get(position);
        // Info is shown first; a track without a file is then downloaded, and onTrackDownloaded
        // shows its info again with the file set.
        showTrackInfo(item);
        if (item.fileName == null) {
            new Downloader(this).download(item.location, new Audio452576DownloadCallback(this, item));
        }
    }

    /** Without a local copy there is nothing to look up, so only the item's own details show. */
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        if (item.fileName == null) {
            // Reached only from a tap, on the main thread, where runOnUiThread runs the task at
            // once.
            runOnUiThread(new Audio452576ShowTrackInfoTask(this, item));
        } else {
            trackInfoLookup = new TrackInfo.Lookup(new Audio452576TrackInfoCallback(this, item),
                    new Audio452576TrackInfoErrorTask(this));
            // Kept in trackInfoLookup until clearTrackInfoLookup drops it.
            trackInfoLookup.execute(item.fileName);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        } else if (id == 2) {
            // Built once and reused by later showDialog(2) calls, so removeTrackInfoDialog must
            // run before new info is shown.
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** The track's file is downloaded: keep it and show the info read from it. */
    static void onTrackDownloaded(Audio452576 audio, AudioItem item, DownloadResult result) {
        // Records the path on the shared item, so a later tap skips the download.
        item.fileName = result.path;
        audio.showTrackInfo(item);
    }

    /** Drops dialog 2, so that it is built afresh from the new fields. */
    static void removeTrackInfoDialog(Audio452576 audio) {
        audio.removeDialog(2);
    }

    static void updateInfoText(Audio452576 audio) {
        // Format arguments are artist, album, genre, length and location in that order; each is
        // passed as it stands, null included.
        audio.infoText = audio.getString(R.string.audio452576_track_info, audio.trackArtist, audio.trackAlbum,
                audio.trackGenre, audio.trackLength, audio.trackLocation);
    }

    static void clearTrackInfoLookup(Audio452576 audio) {
        audio.trackInfoLookup = null;
    }
}
