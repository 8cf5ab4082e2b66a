package com.mivorio.dev679836.app703262;

/**
 * Marker for services that keep playlist-related data (AudioCacheService). It declares nothing.
 * Not to be confused with Playlist.PlaylistLoader, which the playlist managers import by name.
 */
public interface PlaylistLoader {
}
