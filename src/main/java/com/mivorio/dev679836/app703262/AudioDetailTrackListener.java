/*
 * Forwards downloaded track info to the owner and, for two error codes, keeps the returned HTML on
 * the owner.
 */
package com.mivorio.dev679836.app703262;

/**
 * Receives downloaded track info for an audio item.
 */
final class AudioDetailTrackListener implements MetadataTask.DownloadListener {
  final Audio223753 owner;
  final AudioItem item;
  AudioDetailTrackListener(Audio223753 _owner, AudioItem _item) {
    owner = _owner; item = _item;
  }
  @Override
  public final void onDownloaded(TrackInfo2 trackInfo) {
    owner.showTrackInfo(item, trackInfo);
  }
  @Override
  public final void onError(String html, int statusCode) {
    // Only status codes -3 and -1 store the HTML in lastBadHtml; all other errors are ignored
    // here.
    if ((statusCode == -3) || (statusCode == -1)) {
      owner.lastBadHtml = html;
    }
  } 
}
