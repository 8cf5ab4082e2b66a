/*
 * Download listener for one AudioItem: a completed download is shown through
 * Audio223750.showTrackInfo, while result codes -3 and -1 keep the returned text in the activity's
 * lastBadHtml and other codes are ignored.
 */
package com.mivorio.dev679836.app703262;

import com.mivorio.dev679836.app703262.TrackInfoDownloader.DownloadListener;

final class AudioItemCallback implements DownloadListener {
    final Audio223750 activity;

    final AudioItem item;

    AudioItemCallback(Audio223750 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onComplete(TrackInfo2 html) {
      Audio223750.showTrackInfo(activity,item,html);  
    }

    @Override
    public final void onError(String html, int resultCode) {
      switch (resultCode) {
      case -3:
      case -1:
        activity.lastBadHtml = html;
        break;
      }      
    }
}
