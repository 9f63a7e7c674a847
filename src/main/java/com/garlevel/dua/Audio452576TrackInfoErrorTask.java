package com.garlevel.dua;

import android.widget.Toast;

/** 
 * Dismisses the progress dialog and tells the user
 * that the track info could not be obtained.
 */
final class Audio452576TrackInfoErrorTask implements Runnable {
    
    private final Audio452576 audio;
    
    Audio452576TrackInfoErrorTask(Audio452576 audio) {
        this.audio = audio;
    }
    
    @Override
    public void run() {
        // Removes dialog 3 just as the success paths do, so it does not stay open after a failed
        // lookup.
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
