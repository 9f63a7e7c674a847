package com.garlevel.dua;

final class Audio452562$16
        implements Downloader.DownloadCallback
{

    Audio452562$16(Audio452562 audio452562, AudioItem audioitem1)
    {
        audio = audio452562;
        item = audioitem1;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadresult)
    {
        Audio452562.access$3300(audio, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only codes -1 and -3 store the message in errorMessage. Code -2 and any other code are
        // ignored.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            audio.errorMessage = s;
            return;
        }
    }

    final Audio452562 audio;
    final AudioItem item;
}
