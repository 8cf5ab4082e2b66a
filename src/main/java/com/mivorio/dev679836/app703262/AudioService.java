package com.mivorio.dev679836.app703262;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. This first version holds only what the playlist managers need:
 * the player states and the two hooks they call after a load and after an expansion.
 */
public class AudioService extends Service {

	/** Stored by name() in the screens' preferences and read back with valueOf. */
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * The playlist a manager loaded last, for the service to start using. Cleared when that
	 * playlist is expanded, because the expansion supersedes it.
	 */
	static volatile Playlist loadedPlaylist;

	/** Called by a manager after a fresh load, before it broadcasts PLAYLIST_LOADED. */
	public static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Called by a manager after an expansion with the playlist as it was before expanding. A
	 * loaded copy of that same playlist is dropped: the screen hands over the expanded one.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		Playlist loaded = loadedPlaylist;

		if (playlist != null && playlist.isSamePlaylist(loaded)) {
			loadedPlaylist = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
