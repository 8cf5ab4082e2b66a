/*
 * Fills Audio223763's track-info fields from a TrackInfo result for one item, then opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class Audio223763TrackInfoCallback
        implements TrackInfoListener
{
    Audio223763TrackInfoCallback(Audio223763 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // clearTrackInfo nulls currentTask and pendingItem.
        Audio223763.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            // The genre is stored, but onPrepareDialog gives it no row of its own.
            audio.trackInfoGenre = trackInfo.genre;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // The comment feeds the shoutcast row, and it is blank for a tag result.
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio223763.updateTrackInfoViews(audio);
        // trackInfoLoaded must be true before showDialog(2), or onPrepareDialog leaves the
        // dialog's views unfilled.
        audio.trackInfoLoaded = true;
        // stopRefreshProgress is another removeDialog(3).
        Audio223763.stopRefreshProgress(audio);
        audio.showDialog(2);
    }

    private final Audio223763 audio;
    private final AudioItem item;
}
