/*
 * Opens dialog 2 for an item without tag data, using the item's title and url.
 */
package com.mivorio.dev679836.app703262;

final class Audio223759ShowTrackInfoTask implements Runnable {
    final Audio223759 owner;
    final AudioItem audioItem;

    Audio223759ShowTrackInfoTask(Audio223759 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio223759.clearTrackInfo(owner);

        // Prepare for download
        Audio223759.stopRefreshProgress(owner);
        // Title and url come from the item, while artist, album, genre and comment are blanked.
        owner.downloadTitle = audioItem.title;
        owner.downloadArtist = "";
        owner.downloadAlbum = "";
        owner.downloadGenre = "";
        owner.downloadComment = "";
        owner.downloadUrl = audioItem.url;
        Audio223759.updateTrackInfoViews(owner);

        // readyToDownload is set only after every field is filled and the views are refreshed.
        owner.readyToDownload = true;
        owner.showDialog(2);
    }
}
