/*
 * A Runnable that closes the progress dialog and shows the track info dialog for an item using
 * only its title and description, blanking artist, album, year and shoutcast. All fields are
 * assigned before prepareTrackInfoDisplay and showDialog are called.
 */
package com.mivorio.dev679836.app703262;

final class Audio223766ShowTrackInfoTask implements Runnable {
    final Audio223766 activity;
    final AudioItem item;
    
    Audio223766ShowTrackInfoTask(Audio223766 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        // Dialog 3 is the track info progress, dialog 2 the track info
        activity.removeDialog(3);
        activity.stopTrackInfoProgress();
        activity.clearTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        // The item supplies no artist, album or year, so these are set empty rather than left from
        // an earlier display.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
