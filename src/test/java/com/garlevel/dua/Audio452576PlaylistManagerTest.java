package com.garlevel.dua;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;

public class Audio452576PlaylistManagerTest extends PlaylistManagerTest {
    @Override
    String prefix() {
        return Audio452576_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> manager() {
        return Audio452576_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio452576_PlaylistManager.loadIntent(app, filename);
    }

    @Override
    Playlist current() {
        return Audio452576_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audio452576_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    PlaylistStatus status() {
        return Audio452576_PlaylistManager.getStatus(app);
    }

    @Override
    boolean[] answers() {
        return new boolean[] {Audio452576_PlaylistManager.isExpanding(app),
                Audio452576_PlaylistManager.isLoadingOrExpanding(app),
                Audio452576_PlaylistManager.isSavingOrExpanding(app)};
    }

    private void write(String filename, String content) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void aFileOlderThanADayIsStaleUnlessTheAgeIsNotChecked() throws IOException {
        long twentyFiveHoursAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        write("old", "{\"timestamp\":" + twentyFiveHoursAgo + ",\"id\":\"old\",\"tracks\":[]}");
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(request("LOAD", "old")));
        assertBroadcast("PLAYLIST_LOADED", null, run(loadIntent("old")));
    }

    @Test
    public void anUnreadableFileIsNotLoaded() throws IOException {
        write("broken", "not a playlist");
        assertBroadcast("PLAYLIST_NOT_LOADED", "LOADING", run(loadIntent("broken")));
    }

    @Test
    public void aCancelTurnsALaterExpandIntoCancelled() {
        setCurrent(playlist());
        run(request("CANCEL", null), request("EXPAND", null));
        Intent error = received.get(0);
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", error);
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
