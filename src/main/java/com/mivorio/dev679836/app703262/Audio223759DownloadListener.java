/*
 * Links a MetadataTask download for one item to Audio223759. A MetadataResult goes to
 * handleDownloadedTrackInfo, and onStatus may store the status message in statusMessage.
 */
package com.mivorio.dev679836.app703262;

final class Audio223759DownloadListener implements MetadataTask.DownloadListener {
    final Audio223759 owner;
    final AudioItem audioItem;

    Audio223759DownloadListener(Audio223759 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(MetadataResult result) {
        Audio223759.handleDownloadedTrackInfo(owner, audioItem, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the message of status codes -3 and -1 is kept
        if (code != -3 && code != -1) {
            // Any other code returns here, so the last stored message stays unchanged.
            return;
        }
        owner.statusMessage = message;
    }
}
