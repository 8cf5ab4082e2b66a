/*
 * Resets the owner's track info to the item's own title and description with every other field
 * blank, then shows dialog 2.
 */
package com.mivorio.dev679836.app703262;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class AudioDetailRefreshTask implements Runnable { 
  final Audio223753 owner;
  final AudioItem item;
  AudioDetailRefreshTask(Audio223753 _owner, AudioItem _item) {
    owner = _owner; item = _item;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    // Unlike AudioDetailMediaListener, this refreshes the dialog before filling the fields;
    // updateTrackInfoViews below applies the new values.
    owner.refreshTrackInfoDialog();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();

    owner.showingTrackInfo = true;

    owner.showDialog(2); 
  }
}
