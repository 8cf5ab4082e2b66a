/*
 * Forwards a downloaded TrackInfo2 for one item to Audio223757.handleDownloadedTrackInfo. On error
 * it stores the html in lastBadHtml.
 */
package com.mivorio.dev679836.app703262;

final class Audio223757DownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio223757 audio;
	final AudioItem item;

	Audio223757DownloadListener(Audio223757 audio,AudioItem item) {
	    this.audio = audio;
	    this.item = item; 
	  }

	  @Override
	  public final void onDownloaded(TrackInfo2 trackInfo2) {
	    Audio223757.handleDownloadedTrackInfo(audio, item, trackInfo2);
	  }

	  @Override
	  public final void onError(String html, int statusCode) {
	    // Only codes -1 and -3 store the html; any other code, such as -2, leaves lastBadHtml as
	    // it was.
	    if (statusCode == -1 || statusCode == -3)
	      audio.lastBadHtml = html;
	  }
	}
