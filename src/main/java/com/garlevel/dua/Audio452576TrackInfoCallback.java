/*
 * Receives a TrackInfo for one AudioItem, removes dialog 3 and the track info dialog, and copies
 * artist, album and genre onto audio, or blanks them when the result is null. Title and location
 * always come from the item and length is always blank; the info text is then rebuilt and dialog 2
 * is shown.
 */
package com.garlevel.dua;

final class Audio452576TrackInfoCallback implements TrackInfoCallback {
    
    private final Audio452576 audio;
    private final AudioItem item;
    
    Audio452576TrackInfoCallback(Audio452576 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // Fills in the track info from the given result and shows the track info dialog
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio452576.removeTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackLength = "";
        audio.trackLocation = item.location;
        Audio452576.updateInfoText(audio);
        audio.trackInfoReady = true;
        // The lookup is cleared only after the fields are filled and the ready flag is set.
        Audio452576.clearTrackInfoLookup(audio);
        audio.showDialog(2);
    }

}
