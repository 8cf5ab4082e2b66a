package com.mivorio.dev679836.app703262;

/**
 * Fallback that fills the same fields with empty artist, album and genre. Here stopRefreshProgress runs
 * before the fields are filled, not after.
 */
final class Audio223763ShowTrackInfoTask
        implements Runnable
{
    Audio223763ShowTrackInfoTask(Audio223763 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio223763.clearTrackInfo(audio);
        Audio223763.stopRefreshProgress(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio223763.updateTrackInfoViews(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }

    private final Audio223763 audio;
    private final AudioItem item;
}
