/*
 * Launches a list activity the way the launcher does and checks what it lists and what tapping a
 * track shows. Subclasses pick the activity and say how it formats a track's details before and
 * after download, and where it keeps a download error. launch takes the activity through setup and
 * then lets Services run the services it started, so the list is ready. A tap shows a dialog at
 * once; once Services runs the download from a local HTTP server, the latest dialog carries the
 * metadata the shadow retriever gives for the cached file.
 */
package com.garlevel.dua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Both launcher activities, started as the launcher starts them, with the track files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackListActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Services services = new Services();
    /**
     * Every activity launched in the test, destroyed in tearDown; one test launches twice.
     */
    final List<ActivityController<? extends ListActivity>> launched = new ArrayList<>();
    /**
     * Started only by tests that need the track file served; otherwise it stays null and tearDown
     * skips it.
     */
    HttpServer server;
    /**
     * Where the first track's download is expected in the cache; the shadow retriever's metadata
     * and exception are keyed to this path.
     */
    String trackPath;

    abstract Class<? extends ListActivity> activity();

    /** What dialog 2 shows of a track before its file is there. */
    abstract String shownAtOnce(String location);

    /** The year or the genre, as the activity shows one of them. */
    abstract String yearOrGenre();

    /** Where the activity keeps a failed download's message. */
    abstract String downloadError(Activity activity);

    @Before
    public void setUp() {
        // Android points java.io.tmpdir at the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The downloaded first track is expected at audio/track1.mp3 under the cache folder.
        trackPath = new File(app.getCacheDir(), "audio/track1.mp3").getPath();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        for (ActivityController<? extends ListActivity> controller : launched) {
            controller.destroy();
        }
    }

    ListActivity launch() {
        // setup takes the activity through creation to visible, so any services it starts are
        // queued before services.run hands them over.
        launched.add(Robolectric.buildActivity(activity(),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
        services.run();
        // Returns the activity just launched, not the first one in the list.
        return launched.get(launched.size() - 1).get();
    }

    static AlertDialog tapFirstTrack(ListActivity activity) {
        // Clicks position 0 without a view; the dialog the click opens is picked up as the latest
        // one shown.
        activity.getListView().performItemClick(null, 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsTheTrackArraysWhenNoPlaylistIsSavedAndTheSavedOneAfter() throws IOException {
        ListAdapter list = launch().getListAdapter();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // With no saved playlist, the list comes from the resource arrays, one row per title.
        assertEquals(titles.length, list.getCount());
        assertEquals(titles[1], list.getItem(1));
        Playlist saved = PlaylistManagerTest.playlist();
        // Written under the name playlist, which the next launch reads instead of the arrays, so
        // the list then shows only the one track A.
        new Playlist.PlaylistIo(saved).write(app, "playlist");
        list = launch().getListAdapter();
        assertEquals(1, list.getCount());
        assertEquals("A", list.getItem(0));
    }

    @Test
    public void aTapShowsTheTrackAtOnceAndThenWhatItsFileSays() throws IOException {
        // The download is served on port 8089 by AudioCacheServiceTest.serve.
        server = AudioCacheServiceTest.serve(8089);
        // Metadata is registered for the cache path before launch, so the retriever returns it
        // once the file lands there.
        ShadowMediaMetadataRetriever.addMetadata(trackPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pat");
        ShadowMediaMetadataRetriever.addMetadata(trackPath, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(trackPath, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(trackPath, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ListActivity activity = launch();
        String location = app.getResources().getStringArray(R.array.playlist_files)[0];
        AlertDialog dialog = tapFirstTrack(activity);
        // Before the services run, the dialog shows only what the subclass says is known without
        // the file, and no artist.
        assertEquals("First Track", shadow(dialog).getTitle());
        String message = shadow(dialog).getMessage().toString();
        assertTrue(message, message.contains(shownAtOnce(location)));
        assertFalse(message, message.contains("Pat"));
        // Running the services performs the download and delivers its result to the activity,
        // which then shows a dialog with the file's details.
        services.run();
        assertTrue(new File(trackPath).exists());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        message = shadow(dialog).getMessage().toString();
        assertTrue(message, message.contains("Pat") && message.contains("Blue") && message.contains(yearOrGenre()));
    }

    @Test
    public void aFileWhoseInfoCannotBeReadGivesAToast() throws IOException {
        server = AudioCacheServiceTest.serve(8089);
        // Reading the cached file throws, so the activity reports unable_to_get_track_info in a
        // toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(trackPath), new IllegalArgumentException());
        tapFirstTrack(launch());
        services.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadLeavesItsMessage() {
        // No server is started here, so the download fails and the activity keeps a message whose
        // text contains Exception.
        ListActivity activity = launch();
        tapFirstTrack(activity);
        services.run();
        assertTrue(downloadError(activity), downloadError(activity).contains("Exception"));
    }

    private static ShadowAlertDialog shadow(AlertDialog dialog) {
        return shadowOf(dialog);
    }
}
