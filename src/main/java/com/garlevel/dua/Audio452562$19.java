package com.garlevel.dua;

import android.widget.Toast;

final class Audio452562$19
        implements Runnable
{

    Audio452562$19(Audio452562 audio452562)
    {
        audio = audio452562;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio452562 audio;
}
