/*
 * Runs playlist work one intent at a time on the IntentService worker thread: load reads a
 * playlist file, expand rebuilds the current playlist from four string-array resources and may
 * save it, and save writes the current playlist to a file. Results go out as local broadcasts
 * whose actions start with getPrefix. Each step's PlaylistStatus is kept in a field and in private
 * shared preferences, so the static readStatus helpers work without a service instance. Expand and
 * save need a playlist already stored through setCurrentPlaylist, and a cancel intent is caught in
 * onStartCommand on the main thread.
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

/**
 * IntentService that loads, expands and saves playlists and reports the results
 * by local broadcast.
 */
public class Audio452562_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the last status under the key STATUS; setStatus
     * writes it and readStatus reads it back.
     */
    private static final String PREFS = "com.garlevel.dua.Audio452562.PlaylistManager";
    private static final String ACTION_LOAD = "com.garlevel.dua.Audio452562.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garlevel.dua.Audio452562.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garlevel.dua.Audio452562.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garlevel.dua.Audio452562.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.garlevel.dua.Audio452562.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garlevel.dua.Audio452562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.garlevel.dua.Audio452562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.garlevel.dua.Audio452562.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.garlevel.dua.Audio452562.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a different prefix from the actions, so the string from getPrefix matches
     * only action and broadcast names, not extras.
     */
    private static final String EXTRA_FILENAME = "com.garlevel.dua.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garlevel.dua.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.garlevel.dua.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garlevel.dua.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.garlevel.dua.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garlevel.dua.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garlevel.dua.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garlevel.dua.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garlevel.dua.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Reader or writer of the running load or save, replaced on each call; volatile because
     * onStartCommand and onDestroy touch it on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistIo playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; nothing in this class clears it, so later load and expand
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the stored preference; broadcastError and the not-loaded broadcast send its name,
     * so callers must set it before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Playlist most recently loaded or expanded by this service.
     */
    private static Playlist currentPlaylist;

    public Audio452562_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio452562_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(Audio452562_PlaylistManager.ACTION_LOAD, null, context, Audio452562_PlaylistManager.class);
        i.putExtra(Audio452562_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
        // when the limit is above 0.
        i.putExtra(Audio452562_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Expands the current playlist from the four string arrays and saves it to the given file.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int trackTypesResId, String playlistFilename) {
        Intent i = new Intent(Audio452562_PlaylistManager.ACTION_EXPAND, null, context, Audio452562_PlaylistManager.class);
        i.putExtra(Audio452562_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
        i.putExtra(Audio452562_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
        i.putExtra(Audio452562_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        i.putExtra(Audio452562_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        i.putExtra(Audio452562_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // With this flag the expand branch saves the result to the given file unless the filename
        // is empty.
        i.putExtra(Audio452562_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return i;
    }

    /**
     * Reads the playlist from the given file.
     *
     * @return the playlist, or null if it is missing, stale, unreadable or reading was cancelled
     */
    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAgeMs) {
        // Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. If read ends cancelled or failed, it
        // returns null and leaves the status unchanged.
        Playlist playlist = null;
        // A new reader per load, stored in the field so a cancel intent or onDestroy can mark it
        // cancelled while read runs.
        playlistIo = new Playlist.PlaylistIo();
        PlaylistStatus ps;
        try {
            long begin = System.currentTimeMillis();
            playlistIo.read(this, playlistFilename);
            if ((!playlistIo.isCancelled()) && (!playlistIo.hasFailed())) {
                // Age is measured from the start of the read, so time spent reading does not make
                // a file stale.
                long age = begin - playlistIo.timestamp;
                // Example: a limit of 86,400,000 ms and a file stamped 90,000,000 ms before begin
                // gives an age over the limit, so STALE is set and nothing is parsed; a stamp
                // later than begin gives a negative age and is stale too.
                if ((playlistMaxAgeMs > 0) && ((age < 0) || (age > playlistMaxAgeMs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistIo.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it with
                // setCurrentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first to be told
            // apart; a missing file gives NOT_FOUND without a stack trace.
            ps = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ps = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(ps);
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            boolean hasStatus = settings.contains("STATUS");
            if (hasStatus) {
                // Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException
                // if the stored name is not a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return the prefix of this service's action and broadcast names
     */
    public static String getPrefix() {
        // Every action and broadcast constant above starts with this string, so a receiver can
        // match all of them by prefix.
        return "com.garlevel.dua.Audio452562.PlaylistManager.";
    }

    /**
     * Stores the playlist that is currently held by the service.
     *
     * @param playlist the playlist to keep
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives a service instance and is shared by every instance in
        // the process.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist, a null filename or an empty filename all go to the else branch, which
        // sets ERROR_SAVING and broadcasts an error.
        boolean saving = (playlist != null && playlistFilename != null && !"".equals(playlistFilename));
        if (saving) {
            setStatus(PlaylistStatus.SAVING);
            // The writer is kept in playlistIo like a reader, but onDestroy does not mark it
            // cancelled while the status is SAVING.
            playlistIo = new Playlist.PlaylistIo(playlist);
            try {
                playlistIo.write(this, playlistFilename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // The status is set first so the EXTRA_STATUS sent by broadcastError is
                // ERROR_SAVING.
                broadcastError(playlistFilename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The field is updated first, and then commit writes the preference synchronously on the
     * calling thread. The static isExpanding, isLoadingOrExpanding and isSavingOrExpanding helpers
     * therefore see the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name so readStatus can restore it with valueOf.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, such as CANCELLED_LOADING or
        // ERROR_EXPANDING, which is how receivers tell error kinds apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return the current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored preference rather than the field, so any component can query
     * them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any onStartCommand or onHandleIntent call, so
        // every broadcast helper can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a pending or running writer is left alone so a save under way is not
        // marked cancelled; otherwise a pending or running reader is set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null
                    && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistIo.PlaylistIoState.CANCELLED;
            }
        }
        // An expander that is pending or running is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an empty or missing filename still passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default of 86,400,000 ms applies only when an intent lacks this
                // extra, since createLoadIntent always puts one.
                long playlistMaxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMs);
                    // Checked after the read returns: the service flag, the reader's own state, or
                    // a cancelled expander left from an earlier expand all count, and any of them
                    // discards the loaded playlist.
                    final boolean cancelNow = cancelled || (playlistIo != null && playlistIo.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (cancelNow) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio452562_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcaster.sendBroadcast is called, so anything that call
                            // triggers already sees the new playlist through
                            // getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio452562_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(Audio452562_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio452562_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart. LOADING here means read was cancelled or failed.
                            broadcastIntent.putExtra(Audio452562_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio452562_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is the value that isExpanding and both combined helpers look for.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding starts from the stored playlist; with none, the else branch sets
                // ERROR_EXPANDING and stops.
                Playlist oldPlaylist = getCurrentPlaylist();
                String playlistFilename = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // A missing resource id extra defaults to 0; each id must name a string-array
                    // resource for the getStringArray calls below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfterExpanding can be true with no
                    // file; savePlaylist then sets ERROR_SAVING and broadcasts an error.
                    saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The service flag is checked once, before the resources are read; a cancel
                    // arriving during expand is seen through the expander instead.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            Playlist.PlaylistExpander expander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            // Copied to the field so onStartCommand and onDestroy can cancel it
                            // while expand runs; the cancellation check after this branch reads
                            // the field.
                            this.expander = expander;
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // Repeat mode, shuffle, current track and position are copied from the
                            // old playlist into the expander before expand runs.
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.shuffle = oldPlaylist.shuffle;
                            expander.currentTrack = oldPlaylist.currentTrack;
                            expander.position = oldPlaylist.position;
                            // A null result from getPlaylist leads to ERROR_EXPANDING below.
                            playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after expand returns, so a cancel during expand discards its result even
                // if one was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the playlist is stored and broadcast,
                        // and only then saved, so the EXPANDED broadcast goes out before any SAVED
                        // or save error broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio452562_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Audio452562_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is stored or the
                // filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!= null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, so it can reach a load or
            // expand in progress on the worker thread instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistIo.PlaylistIoState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        // super still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
