/*
 * Lists the playlist's track titles and shows a tapped track's details in a dialog. onCreate
 * registers playlistReceiver and then starts the load service. A not-loaded reply starts an expand
 * from resource arrays, and a loaded or expanded reply fills the list. A tap calls showTrackInfo,
 * which shows progress dialog 3 and then either fills the fields at once or starts a TrackInfo
 * lookup on the local file. A track with no file is also downloaded, and the download's result
 * calls showTrackInfo again with the file set, while the nested callbacks write the info fields,
 * rebuild infoText and swap dialog 3 for dialog 2.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of the app's playlist, kept by Audio452562_PlaylistManager. A tap on a track
 * shows its info (dialog 2, after progress dialog 3) and fetches its file through the audio cache.
 */
public class Audio452562 extends ListActivity {
    /**
     * Used by both the load in onCreate and the expand, so the expanded playlist is saved where
     * the next load looks.
     */
    private static final String PLAYLIST_FILENAME = "playlist";

    // Set by the download and track info callbacks
    String errorMessage;
    /**
     * Read by updateInfoText and onCreateDialog(2); each callback sets all of them before dialog 2
     * is shown.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean showingTrackInfo;
    private String infoText;
    private Playlist playlist;
    /** The track info lookup under way, if any. */
    private TrackInfo.Lookup trackInfoLookup;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is built as in onCreate's filter, so loaded and expanded replies both
            // fall to the else branch.
            if ((Audio452562_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist: build it from the app's track list and save it
                Audio452562_PlaylistManager.setCurrentPlaylist(new Playlist());
                // The expand reply comes back through this same receiver, which then takes the
                // else branch and lists the result.
                startService(Audio452562_PlaylistManager.createExpandIntent(Audio452562.this,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILENAME));
            } else {
                playlist = Audio452562_PlaylistManager.getCurrentPlaylist();
                List<String> titles = new ArrayList<>();
                for (AudioItem item : playlist.tracks) {
                    titles.add(item.title);
                }
                // Row i shows tracks[i].title, so onListItemClick's position indexes
                // playlist.tracks directly; every reply replaces the adapter.
                setListAdapter(new ArrayAdapter<>(Audio452562.this, android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio452562_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio452562_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio452562_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load service is started, so a reply that arrives
        // quickly is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio452562_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AudioItem item = playlist.tracks.get(position);
        // Info shows before any download starts, so a track with no file first shows only its
        // title.
        showTrackInfo(item);
        if (item.fileName == null) {
            // A Downloader is made per tap; its receiver unregisters itself when the url is
            // downloaded, errors or is cancelled.
            new Downloader(this).download(item.location, new DownloadResultCallback(this, item));
        }
    }

    /** Without a local copy there is nothing to look up, so only the item's own details show. */
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        if (item.fileName == null) {
            // Reached only from a tap, on the main thread, where runOnUiThread runs the task at
            // once, so dialog 3 is replaced by dialog 2 before this method returns.
            runOnUiThread(new ShowTrackInfoTask(this, item));
        } else {
            // The lookup is held in trackInfoLookup until the result callback clears it; on
            // failure TrackInfoErrorTask runs instead.
            trackInfoLookup = new TrackInfo.Lookup(new TrackInfoResultCallback(this, item), new TrackInfoErrorTask(this));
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
            // The activity keeps a created dialog and reuses it on the next showDialog(2), so
            // title and text are read only here; callers must removeDialog(2) before showing new
            // info.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** The track's file is downloaded: keep it and show the info read from it. */
    static void onTrackDownloaded(Audio452562 audio, AudioItem item, DownloadResult result) {
        // Records the downloaded path on the shared AudioItem, so later taps on this track skip
        // the download and look up its file directly.
        item.fileName = result.path;
        audio.showTrackInfo(item);
    }

    /** Drops dialog 2, so that it is built afresh from the new fields. */
    static void removeTrackInfoDialog(Audio452562 audio) {
        audio.removeDialog(2);
    }

    static void updateInfoText(Audio452562 audio) {
        // Format arguments are artist, album, year, comment and file name in that order; a null
        // file name, as for a track not yet downloaded, prints as an empty string.
        audio.infoText = audio.getString(R.string.audio452562_track_info, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoFileName != null ? audio.infoFileName : "");
    }

    static void clearTrackInfoLookup(Audio452562 audio) {
        audio.trackInfoLookup = null;
    }

    /** Hands the downloaded file to the activity; keeps the message of a failed download. */
    static final class DownloadResultCallback implements Downloader.DownloadCallback {

        DownloadResultCallback(Audio452562 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onDownloadResult(DownloadResult result) {
            onTrackDownloaded(audio, item, result);
        }

        @Override
        public void onDownloadStatus(String message, int status) {
            // Only codes -1 and -3 store the message in errorMessage. Code -2 and any other code are
            // ignored.
            switch (status) {
            case -2:
            default:
                return;

            case -3:
            case -1:
                audio.errorMessage = message;
                return;
            }
        }

        final Audio452562 audio;
        final AudioItem item;
    }

    /** Fills the info fields from a lookup result and shows dialog 2 in place of dialog 3. */
    static final class TrackInfoResultCallback implements TrackInfoCallback {

        TrackInfoResultCallback(Audio452562 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // removeDialog drops dialog 3 and its saved state, so it is rebuilt the next time it is
            // shown.
            audio.removeDialog(3);
            removeTrackInfoDialog(audio);
            audio.infoTitle = item.title;
            // With no track info, only the title and file name are kept. The other fields are blanked
            // so values from an earlier track do not remain.
            if (trackInfo != null) {
                // Artist, album and year come from the lookup result; the comment below is always
                // blank here.
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoYear = trackInfo.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            audio.infoComment = "";
            // Set, because a lookup only starts for a track that has a file.
            audio.infoFileName = item.fileName;
            updateInfoText(audio);
            audio.showingTrackInfo = true;
            clearTrackInfoLookup(audio);
            // Every info field is assigned before showDialog(2) is called.
            audio.showDialog(2);
        }

        final Audio452562 audio;
        final AudioItem item;
    }

    /** Shows dialog 2 with only the item's own details. */
    static final class ShowTrackInfoTask implements Runnable {

        ShowTrackInfoTask(Audio452562 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            // Same result as a null TrackInfo, except that clearTrackInfoLookup runs before the
            // fields are filled rather than after.
            audio.removeDialog(3);
            removeTrackInfoDialog(audio);
            clearTrackInfoLookup(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoComment = "";
            // Null here, since this task is only created for a track with no file; updateInfoText
            // turns it into an empty string.
            audio.infoFileName = item.fileName;
            updateInfoText(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        final Audio452562 audio;
        final AudioItem item;
    }

    /** Drops the progress dialog and says that the track info could not be had. */
    static final class TrackInfoErrorTask implements Runnable {

        TrackInfoErrorTask(Audio452562 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            // Only the progress dialog goes; the info fields, infoText and trackInfoLookup keep
            // their earlier values.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio452562 audio;
    }
}
