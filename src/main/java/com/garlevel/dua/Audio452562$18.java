package com.garlevel.dua;

final class Audio452562$18
        implements Runnable
{

    Audio452562$18(Audio452562 audio452562, AudioItem audioitem1)
    {
        audio = audio452562;
        item = audioitem1;
    }

    @Override
    public final void run()
    {
        // Same result as a null TrackInfo, except that access$5500 runs before the fields are
        // filled rather than after.
        audio.removeDialog(3);
        Audio452562.access$5300(audio);
        Audio452562.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoFileName = item.fileName;
        Audio452562.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio452562 audio;
    final AudioItem item;
}
