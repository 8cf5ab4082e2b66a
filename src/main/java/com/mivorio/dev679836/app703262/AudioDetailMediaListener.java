/*
 * Copies the retrieved artist, album and year into the owner's track info fields, using blanks
 * when nothing arrived, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev679836.app703262;

/**
 * Fills the track info dialog from the retrieved track info.
 */
final class AudioDetailMediaListener implements TrackInfoListener {
  final Audio223753 owner;
  final AudioItem item;
  AudioDetailMediaListener(Audio223753 _owner, AudioItem _item) {
    owner = _owner; item = _item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before the fields are cleared and refilled, the same order the other
    // detail tasks use.
    owner.removeDialog(3);
    owner.clearTrackInfo();
    // Title and description always come from the audio item; only artist, album and year depend on
    // the retrieved info.
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    // The views are updated and the dialog refreshed before showDialog(2), so the dialog opens
    // with the new values.
    owner.refreshTrackInfoDialog();
    owner.showDialog(2); 
  }
}
