package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.content.SharedPreferences;

/** The player preferences the screens read. */
public class PodcastPreferences {
	static final String PREFERENCES_NAME = "PodcastPreferences";
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The last known player type, stored by name in the "PodcastPreferences" preferences;
	 * STREAM when none is stored or the stored name is unknown.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String name = preferences.getString(KEY_PLAYER_TYPE, null);

		if (name != null) {
			for (PlayerType type : PlayerType.values()) {
				if (type.name().equals(name)) {
					return type;
				}
			}
		}

		return PlayerType.STREAM;
	}
}
