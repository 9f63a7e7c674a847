package com.garlevel.dua;

final class Audio452562$17
        implements TrackInfoCallback
{

    Audio452562$17(Audio452562 audio452562, AudioItem audioitem1)
    {
        audio = audio452562;
        item = audioitem1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // removeDialog drops dialog 3 and its saved state, so it is rebuilt the next time it is
        // shown.
        audio.removeDialog(3);
        Audio452562.access$5300(audio);
        audio.infoTitle = item.title;
        // With no track info, only the title and file name are kept. The other fields are blanked
        // so values from an earlier track do not remain.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoFileName = item.fileName;
        Audio452562.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio452562.access$5500(audio);
        // Every info field is assigned before showDialog(2) is called.
        audio.showDialog(2);
    }

    final Audio452562 audio;
    final AudioItem item;
}
