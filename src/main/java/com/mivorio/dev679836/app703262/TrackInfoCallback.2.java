/*
 * Fills the activity's track info fields for one AudioItem and shows dialog 2 after removing
 * dialog 3 and stopping the title blink. Title and description always come from the item, while
 * artist, album and year come from the received TrackInfo.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoCallback implements TrackInfoListener {
  final Audio223750 activity;
  final AudioItem item;

  TrackInfoCallback(Audio223750 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio223750.hideTitleBlink(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio223750.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    Audio223750.updateRefreshItem(activity);
    activity.showDialog(2);
  }
}
