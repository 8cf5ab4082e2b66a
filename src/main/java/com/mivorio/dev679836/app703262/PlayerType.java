package com.mivorio.dev679836.app703262;

/**
 * How the player gets its audio. The screens keep the last known type and pass its ordinal as
 * extra.PLAYER_TYPE (always 0): only streaming through AudioService exists.
 */
public enum PlayerType {
	STREAM
}
