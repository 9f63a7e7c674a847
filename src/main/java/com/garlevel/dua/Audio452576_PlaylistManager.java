/*
 * IntentService that loads a playlist from a file, expands the shared playlist from string-array
 * resources and saves it, handling one intent at a time on its worker thread. Progress is kept
 * both in a volatile field and in a private preferences file named by getPrefix() without its
 * final dot, so other components can poll it through getStatus and the isX helpers. Outcomes go
 * out as local broadcasts whose actions start with getPrefix(). A loaded or expanded playlist is
 * placed in the static sharedPlaylist, which EXPAND reads and SAVE writes out. CANCEL is handled
 * in onStartCommand so it can interrupt whatever onHandleIntent is running.
 */
package com.garlevel.dua;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452576_PlaylistManager extends IntentService {

    // The shared playlist
    private static Playlist sharedPlaylist;
    // Volatile status of whatever we're doing at the moment
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Broadcast manager so we can broadcast playlist events to our
    // interested listeners
    private LocalBroadcastManager broadcastManager;

    // Used for communicating whether we're cancelled & should abort any processes
    private volatile boolean cancelled;

    // This service IO object, if any
    private volatile Playlist.PlaylistIo playlistIo;
    // This service expander object, if any
    private volatile Playlist.PlaylistExpander expander;

    // Serialization key in SharedPreferences object for current status
    private static final String KEY_STATUS = "STATUS";

    /**
     * Base for the action names, the broadcast actions and, minus its final '.', the preferences
     * file name, so changing it changes all three. Extra keys are spelled out in full with a
     * different prefix and do not use it.
     */
    public static String getPrefix() {
        return "com.garlevel.dua.Audio452576.PlaylistManager.";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio452576_PlaylistManager() {
        super("Audio452576_PlaylistManager");
    }

    // Checks playlist status
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name that setStatus writes to: getPrefix() with its trailing '.' removed.
        final SharedPreferences prefs =
                context.getSharedPreferences(getPrefix().substring(
                        0,
                        getPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent loadIntent(final Context context, final String filename) {
        // The explicit component means only this service receives the intent, and the action
        // selects the LOAD branch of onHandleIntent.
        final Intent result =
                new Intent(getPrefix() + "action.LOAD", null, context,
                        Audio452576_PlaylistManager.class);
        // Indicate the filename
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return (result);
    }

    /**
     * Creates an intent that expands the shared playlist from the given string arrays and saves it
     * to the given file.
     */
    static Intent expandIntent(final Context context, final int filesResID, final int titlesResID,
            final int descriptionsResID, final int trackTypesResID, final String filename) {
        // Each resource id must name a string array, because onHandleIntent passes it to
        // Resources.getStringArray. SAVE_AFTER_EXPANDING is always true here, so a successful
        // expansion is also written to filename unless filename is empty.
        final Intent result =
                new Intent(getPrefix() + "action.EXPAND", null, context,
                        Audio452576_PlaylistManager.class);
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.FILES_RES_ID", filesResID);
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.TITLES_RES_ID", titlesResID);
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResID);
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResID);
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.garlevel.dua.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return (result);
    }

    // Set shared playlist.
    static void setSharedPlaylist(final Playlist playlist) {
        // Static, so the value is shared by all callers and service instances in the process;
        // onHandleIntent also replaces it after a successful LOAD or EXPAND.
        sharedPlaylist = playlist;
    }

    // Get shared playlist
    static Playlist getSharedPlaylist() {
        return (sharedPlaylist);
    }

    // Checks if expanding
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last setStatus commit and not a
        // field of a particular service instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Checks if loading or expanding
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // One getStatus call, so both comparisons test the same stored value.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status== PlaylistStatus.EXPANDING);
    }

    // Checks if saving or expanding
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    // Sets status in memory and in the shared preferences
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError reads this.status when it builds its
        // intent.
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(
                        getPrefix().substring(0, getPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    // Loads the playlist from the given file; returns null if it
    // is missing, stale or could not be read
    private Playlist loadPlaylist(
            final String filename, final long maxAgeMillisecs) {
        // result stays null on every path except a fresh, uncancelled, successful read.
        Playlist result = null;
        // Kept in the field so that onStartCommand and onDestroy can mark it cancelled while read
        // is still running.
        playlistIo = new Playlist.PlaylistIo();
        try {
            // now is taken before the read, so the time spent reading is not counted in the age.
            final long now = System.currentTimeMillis();
            // Attempt to load playlist
            playlistIo.read(this, filename);
            // A cancelled or failed read leaves status at LOADING and returns null. onHandleIntent
            // then reports cancellation, or sends PLAYLIST_NOT_LOADED with status LOADING.
            if (!playlistIo.isCancelled()) {
                if (!playlistIo.hasFailed()) {
                    // Get time that playlist was loaded compared to now
                    final long age = now - playlistIo.timestamp;
                    // Check max age
                    if (maxAgeMillisecs > 0L
                            && (age < 0L || age > maxAgeMillisecs)) {
                        // Example: with the one-day default of 86,400,000 ms and a timestamp
                        // 90,000,000 ms before now, the age is over the limit, so the file is
                        // STALE and null is returned. A timestamp later than now gives a negative
                        // age and is stale as well.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist loaded successfully and which is a reasonable age
                        result = playlistIo.toPlaylist(this);
                        // FRESH is set before AudioService is notified and before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch(FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return (result);
    }

    // Saves playlist to given filename
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and drops through to the
        // ERROR_SAVING path below.
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Attempt to save
            playlistIo = new Playlist.PlaylistIo(playlist);
            // An IOException from write leaves status at SAVING until the failure path below
            // replaces it.
            try {
                playlistIo.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved
                final Intent intent = new Intent();
                intent.setAction(getPrefix()
                        + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.garlevel.dua.PlaylistManager.extra.FILENAME",
                        filename);
                // Only FILENAME is sent, so receivers of PLAYLIST_SAVED cannot tell which playlist
                // was written from the intent alone.
                this.broadcastManager.sendBroadcast(intent);
                // Returning here is the only way past the failure path, so every exit other than a
                // completed write ends in ERROR_SAVING and an error broadcast.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is passed, so the error intent carries only the status and, when it is
        // not null, the filename.
        broadcastError(filename, null);
    }

    // Broadcasts error information
    private void broadcastError(final String filename,
            final String playlistId) {
        // Callers set the failure status first, because STATUS is taken from this.status. FILENAME
        // and PLAYLIST_ID are added only when they are not null.
        final Intent intent = new Intent();
        intent.setAction(getPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.dua.PlaylistManager.extra.STATUS",
                this.status.name());
        if (filename != null) {
            intent.putExtra("com.garlevel.dua.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garlevel.dua.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // super.onCreate sets up the IntentService worker. broadcastManager is assigned here,
        // before any intent is handled, because every broadcast path dereferences it.
        super.onCreate();
        // Initialize broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished loading or expanding, but let saving finish
        if (status != PlaylistStatus.SAVING && playlistIo != null
                && (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistIo.PlaylistIoState.CANCELLED;
        }
        // Unlike the PlaylistIo check above, the expander is cancelled whatever the current status
        // is.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // super.onDestroy is called last so both cancellations are flagged before the
        // IntentService worker is shut down.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled at once instead of being queued
        if(intent != null
                && (getPrefix() + "action.CANCEL").equals(intent.getAction())){
            // Nothing resets cancelled, so it stays set for the rest of this instance's life and
            // later LOAD and EXPAND intents handled by it report cancellation.
            this.cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistIo.PlaylistIoState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id asks the service to stop no matter which start requests
            // are still outstanding.
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, and the CANCEL branch of
        // onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. A null intent or an unknown action does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD playlist
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before any work so getStatus reports it during the read.
                setStatus(PlaylistStatus.LOADING);
                // Acquire settings
                final String filename = intent.getStringExtra(
                        "com.garlevel.dua.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day. loadIntent
                // sends 0 to turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.garlevel.dua.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // intent carries the filename only if it is empty rather than null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);
                    // Three cancel routes are checked: the flag set by CANCEL, the state of the
                    // PlaylistIo, and an expander left in the field by an earlier EXPAND on this
                    // instance.
                    if (!this.cancelled
                        && (playlistIo == null || !playlistIo.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(getPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is replaced before the broadcast goes out, so
                            // receivers can read the new playlist through getSharedPlaylist.
                            Audio452576_PlaylistManager.sharedPlaylist =
                                    playlist;
                            outIntent.putExtra(
                                    "com.garlevel.dua.PlaylistManager.extra.FILENAME",
                                    filename);
                            outIntent
                                    .putExtra(
                                            "com.garlevel.dua.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            this.broadcastManager.sendBroadcast(outIntent);
                        } else {
                            // Failed to load, so broadcast a LOAD FAILURE message
                            final Intent outIntent = new Intent();
                            outIntent.setAction(getPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // By this point status is STALE, NOT_FOUND or ERROR_LOADING, or it is
                            // still LOADING after a failed read.
                            outIntent.putExtra("com.garlevel.dua.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            outIntent.putExtra("com.garlevel.dua.PlaylistManager.extra.FILENAME",
                                    filename);
                            this.broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            // EXPAND
            else if ((getPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING is stored first, so isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding all return true while this branch runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Get playlist
                final Playlist original = getSharedPlaylist();
                // Without a shared playlist, from a prior LOAD or setSharedPlaylist, there is
                // nothing to expand.
                if (original != null) {
                    final String playlistID = original.id;
                    // Acquire all reference resources, if any
                    final int filesResID = intent.getIntExtra(
                            "com.garlevel.dua.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResID = intent.getIntExtra(
                            "com.garlevel.dua.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResID = intent.getIntExtra(
                            "com.garlevel.dua.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResID = intent.getIntExtra(
                            "com.garlevel.dua.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.garlevel.dua.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing filename is null and passes
                    // this test, so savePlaylist later ends it in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.garlevel.dua.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist playlist;
                    // Expand
                    if (this.cancelled) {
                        // A CANCEL received before expansion starts ends the intent here, and no
                        // expander is created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it partway through.
                            this.expander =
                                    new Playlist.PlaylistExpander(
                                            original.id,
                                            original.location);
                            // Expand resources
                            final String[] files = resources
                                    .getStringArray(filesResID);
                            // Each id extra defaults to 0 when absent, and getStringArray throws
                            // Resources.NotFoundException for an id it cannot resolve.
                            final String[] titles = resources
                                    .getStringArray(titlesResID);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResID);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResID);
                            // Carry over the playlist's own details
                            expander.title = original.title;
                            expander.annotation = original.annotation;
                            expander.creator = original.creator;
                            expander.image = original.image;
                            // A null playlist from getPlaylist is reported as ERROR_EXPANDING
                            // below, unless the expander was cancelled.
                            playlist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                    .getPlaylist();
                        } else {
                            // A null Resources also ends in ERROR_EXPANDING below.
                            playlist = null;
                        }
                    }
                    // This check catches a cancellation that happened while expand was running,
                    // before its result is used.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // Broadcast resultant expanded playlist
                            setStatus(PlaylistStatus.EXPANDED);
                            // EXPANDED is set and AudioService is notified before the broadcast. A
                            // save that follows moves status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            AudioService.onPlaylistExpanded(playlist);
                            final Intent outIntent = new Intent();
                            outIntent.setAction(getPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio452576_PlaylistManager.sharedPlaylist =
                                    playlist;
                            outIntent
                                    .putExtra(
                                            "com.garlevel.dua.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            this.broadcastManager
                                    .sendBroadcast(outIntent);
                            // Save resultant expanded playlist
                            if (saveAfterExpanding) {
                                // Saving runs on the same worker thread, so the next queued intent
                                // waits until the write finishes.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Failed to expand initial playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // playlistID was taken from the original, so receivers learn which
                            // playlist failed to expand.
                            broadcastError(null, playlistID);
                        }
                    } else {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // There wasn't a loaded playlist in the saved shared variable
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No shared playlist exists, so there is no id or filename to report.
                    broadcastError(null, null);
                }
            }
            // Save playlist (overwrites)
            else if ((getPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again when its arguments pass. A null shared playlist
                // or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getSharedPlaylist(),
                        intent.getStringExtra(
                        "com.garlevel.dua.PlaylistManager.extra.FILENAME"));
            }
            else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
