/*
 * Runnable that swaps dialog 3 for dialog 2 after clearing the track info lookup, filling the
 * shared track fields on audio from the item's title and location only, and blanking artist,
 * album, genre and length before the info text is rebuilt.
 */
package com.garlevel.dua;

final class Audio452576ShowTrackInfoTask implements Runnable {
    
    private final Audio452576 audio;
    private final AudioItem item;
    
    Audio452576ShowTrackInfoTask(Audio452576 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // Shows the track info dialog with only the AudioItem's own details
    @Override
    public void run() {
        audio.removeDialog(3);
        Audio452576.removeTrackInfoDialog(audio);
        Audio452576.clearTrackInfoLookup(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackLength = "";
        audio.trackLocation = item.location;
        Audio452576.updateInfoText(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

}
