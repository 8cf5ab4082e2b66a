/*
 * Fills Audio223759's download fields from a TrackInfo result for one item, then opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class Audio223759TrackInfoCallback implements TrackInfoCallback {
    final Audio223759 owner;
    final AudioItem audioItem;

    Audio223759TrackInfoCallback(Audio223759 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio223759.clearTrackInfo(owner);

        // Prepare for download
        owner.downloadTitle = audioItem.title;
        // Artist, album and genre come from the result; a null result leaves them as empty
        // strings.
        if (trackInfo != null) {
            owner.downloadArtist = trackInfo.artist;
            owner.downloadAlbum = trackInfo.album;
            owner.downloadGenre = trackInfo.genre;
        } else {
            owner.downloadArtist = "";
            owner.downloadAlbum = "";
            owner.downloadGenre = "";
        }
        // The comment is always blank, and the url always comes from the item.
        owner.downloadComment = "";
        owner.downloadUrl = audioItem.url;
        Audio223759.updateTrackInfoViews(owner);
        owner.readyToDownload = true;
        // The refresh progress is stopped after readyToDownload is set, whereas the show task
        // stops it before any field is filled.
        Audio223759.stopRefreshProgress(owner);
        owner.showDialog(2);
    }
}
