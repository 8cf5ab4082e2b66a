/*
 * Listener for one Audio223745 item. A downloaded status goes to handleDownloadedTrackInfo, which
 * posts the dialog 2 update to the screen's handler.
 */
package com.mivorio.dev679836.app703262;

final class Audio223745DownloadListener implements Downloader.DownloadListener {

	final Audio223745 audio;
	final AudioItem	  item;
	
	Audio223745DownloadListener(Audio223745 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo) {
        Audio223745.handleDownloadedTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onError(String path, int msRet) {
		// Only the codes -3 and -1 store the path
		if (msRet != -3 && msRet != -1) {
			return;
		}
    	// trackInfoPath is what the screen's lastFailedUrl returns.
    	audio.trackInfoPath = path;
	}
}
