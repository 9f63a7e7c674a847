package com.garlevel.dua;

/**
 * Is handed the details read from a track's file, or null when it holds none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
