/*
 * Shows the track info dialog for an AudioItem using only its title and description, with every
 * other field cleared; the fields are set before refreshTrackInfoViews, so the views show the new
 * values.
 */
package com.mivorio.dev679836.app703262;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio223750 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio223750 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio223750.hideTitleBlink(activity);
     Audio223750.updateRefreshItem(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio223750.refreshTrackInfoViews(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
  }
}
