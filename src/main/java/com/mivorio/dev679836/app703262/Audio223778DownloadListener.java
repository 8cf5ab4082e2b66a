/*
 * Passes a fetched stream status to the owner's showTrackInfo, which posts the dialog update to
 * its handler; failures are recorded for the owner's lastFailedUrl.
 */
package com.mivorio.dev679836.app703262;

/** Listener for metadata async loading **/
final class Audio223778DownloadListener implements MetadataTask.DownloadListener {

    final Audio223778         owner;
    final AudioItem audioItem;

    Audio223778DownloadListener(Audio223778 owner, AudioItem audio) {
        this.owner = owner;
        audioItem = audio;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfoItem) {
        owner.showTrackInfo(audioItem, trackInfoItem);
    }

    @Override
    public final void onError(String artistName, int errorCode) {
    	// Only error codes -3 and -1 remember the artist.
    	if (errorCode == -3 || errorCode == -1) {
    		// Later failures with other codes leave the earlier value in place.
    		owner.lastFailedArtist = artistName;
    	}
    }
}
