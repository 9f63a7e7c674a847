package com.garlevel.dua;

import android.content.Intent;

public class Audio452562PlaylistManagerTest extends PlaylistManagerTest {
    @Override
    String prefix() {
        return Audio452562_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> manager() {
        return Audio452562_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio452562_PlaylistManager.createLoadIntent(app, filename);
    }

    @Override
    Playlist current() {
        return Audio452562_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audio452562_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus status() {
        return Audio452562_PlaylistManager.readStatus(app);
    }

    @Override
    boolean[] answers() {
        return new boolean[] {Audio452562_PlaylistManager.isExpanding(app),
                Audio452562_PlaylistManager.isLoadingOrExpanding(app),
                Audio452562_PlaylistManager.isSavingOrExpanding(app)};
    }
}
