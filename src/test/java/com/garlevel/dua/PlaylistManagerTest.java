/*
 * Drives a playlist manager service through intents and checks the local broadcasts it answers
 * with. A subclass supplies the action prefix, the service class, the load intent, and accessors
 * for the current playlist and the stored status. The shared tests build requests as prefix() plus
 * "action." and match replies as prefix() plus "broadcast.". Before each test, listen registers a
 * receiver that collects every broadcast into received and clears the current playlist. Tests then
 * start intents and let Services run them to idle, so the last entry of received is the reply to
 * the last request.
 */
package com.garlevel.dua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that both playlist managers do, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistManagerTest {
    /**
     * Prefix for every extra key that requests carry and broadcasts return, such as FILENAME,
     * STATUS and PLAYLIST_ID.
     */
    static final String EXTRA = "com.garlevel.dua.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Services services = new Services();
    /**
     * Every broadcast caught by the receiver from listen, in arrival order; run reads the last
     * entry, and expandsTheTrackListAndSavesIt reads the first two.
     */
    final List<Intent> received = new ArrayList<>();

    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." plus a name;
     * answersFromTheStoredStatus also uses it, minus its last character, as the shared-preferences
     * file name.
     */
    abstract String prefix();

    abstract Class<?> manager();

    /**
     * Left to the subclass, because request only builds the generic form and each manager's load
     * is started its own way.
     */
    abstract Intent loadIntent(String filename);

    /**
     * Reads the playlist the manager treats as current; savesAndLoadsThePlaylist expects it to be
     * the same object as AudioService.playlist.
     */
    abstract Playlist current();

    abstract void setCurrent(Playlist playlist);

    abstract PlaylistStatus status();

    /** isExpanding, isLoadingOrExpanding and isSavingOrExpanding. */
    abstract boolean[] answers();

    @Before
    public void listen() {
        // Only these five broadcasts are collected; any other action the manager sends is ignored.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Clearing the current playlist after registering makes every test start with none,
        // whatever an earlier test left.
        setCurrent(null);
    }

    Intent request(String action, String filename) {
        // A request names the manager class explicitly and always carries a FILENAME extra, which
        // may be null, as in the EXPAND and CANCEL requests below.
        return new Intent(prefix() + "action." + action, null, app, manager()).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intents as the app does, and gives the last broadcast. */
    Intent run(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // All intents are queued before services.run drains them in order, so a CANCEL passed
        // first is handled before the LOAD after it.
        services.run();
        // Throws IndexOutOfBoundsException if nothing was broadcast, since received is then empty.
        return received.get(received.size() - 1);
    }

    void assertBroadcast(String name, String status, Intent intent) {
        assertEquals(prefix() + "broadcast." + name, intent.getAction());
        // Successful broadcasts carry no STATUS, so those checks pass null here.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * One-track playlist, also written by TrackListActivityTest as the saved playlist, which then
     * expects the single title A in its list.
     */
    static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "p1";
        playlist.title = "Evening";
        AudioItem item = new AudioItem();
        item.location = "http://127.0.0.1/a.mp3";
        item.title = "A";
        playlist.tracks.add(item);
        return playlist;
    }

    @Test
    public void savesAndLoadsThePlaylist() {
        setCurrent(playlist());
        // The save writes the current playlist under the name list; clearing current afterwards
        // means the load must read it back from that file, not from memory.
        assertBroadcast("PLAYLIST_SAVED", null, run(request("SAVE", "list")));
        setCurrent(null);
        Intent loaded = run(loadIntent("list"));
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(current(), AudioService.playlist);
        assertEquals("Evening", current().title);
        assertEquals("http://127.0.0.1/a.mp3", current().tracks.get(0).location);
        assertEquals("A", current().tracks.get(0).title);
    }

    @Test
    public void expandsTheTrackListAndSavesIt() {
        Playlist playlist = new Playlist();
        playlist.id = "p2";
        playlist.title = "Mine";
        setCurrent(playlist);
        // The four extras name resource string arrays that the manager reads into tracks;
        // SAVE_AFTER_EXPANDING makes it also save under expanded, hence two broadcasts in this
        // order.
        run(request("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertBroadcast("PLAYLIST_EXPANDED", null, received.get(0));
        assertEquals("p2", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", null, received.get(1));
        // Expanding keeps the playlist's own title and fills tracks index by index, so
        // tracks.get(1) takes titles[1] and files[1].
        assertEquals("Mine", current().title);
        assertSame(current(), AudioService.playlist);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(titles.length, current().tracks.size());
        assertEquals(titles[1], current().tracks.get(1).title);
        assertEquals(files[1], current().tracks.get(1).location);
        assertEquals("audio/mpeg", current().tracks.get(1).trackType);
    }

    @Test
    public void reportsWhatItCannotDo() {
        // An empty name gives ERROR with ERROR_LOADING, while a name with no file gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND. An EXPAND without resource ids fails with
        // ERROR_EXPANDING, and a SAVE with no current playlist fails with ERROR_SAVING.
        assertBroadcast("ERROR", "ERROR_LOADING", run(loadIntent("")));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(loadIntent("missing")));
        assertBroadcast("ERROR", "ERROR_EXPANDING", run(request("EXPAND", null)));
        assertBroadcast("ERROR", "ERROR_SAVING", run(request("SAVE", "list")));
    }

    @Test
    public void aCancelTurnsALaterLoadIntoCancelled() {
        setCurrent(playlist());
        run(request("SAVE", "list"));
        setCurrent(null);
        // The cancel reaches the manager before the queued load, which then reports
        // CANCELLED_LOADING instead of reading the file just saved, so current stays null.
        assertBroadcast("ERROR", "CANCELLED_LOADING", run(request("CANCEL", null), loadIntent("list")));
        assertNull(current());
    }

    @Test
    public void answersFromTheStoredStatus() {
        // Drops the last character of the prefix to get the preferences file the managers read
        // their status from.
        String name = prefix().substring(0, prefix().length() - 1);
        String[] statuses = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // Each entry is isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the stored
        // status: EXPANDING makes all three true, and SAVED none.
        String[] expected = {"[true, true, true]", "[false, true, false]", "[false, false, true]",
                "[false, false, false]"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously and overwrites the same STATUS key, so answers() sees
            // this iteration's status.
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], expected[i], Arrays.toString(answers()));
        }
    }
}
