package com.mivorio.dev679836.app703262;

/**
 * Fallback that fills the same fields with empty artist, album and genre. Here access$5500 runs
 * before the fields are filled, not after.
 */
final class Audio223763$18
        implements Runnable
{
    Audio223763$18(Audio223763 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio223763.access$5300(audio);
        Audio223763.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio223763.access$5100(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }

    private final Audio223763 audio;
    private final AudioItem item;
}
