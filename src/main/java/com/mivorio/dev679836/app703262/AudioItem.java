package com.mivorio.dev679836.app703262;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable and deliberately not Serializable, so that
 * Intent.putExtra(String, item) has exactly one matching overload.
 */
public class AudioItem implements Parcelable {

	/** The kind of a track, parsed from the track_types resource strings. */
	public enum Type {
		/** "asset": a file bundled in the app's assets, opened at folder + "/" + uri. */
		ASSET("asset"),
		/** "remote": a file on a server that can be streamed or downloaded. */
		REMOTE("remote"),
		/** "stream": an endless live stream, never downloaded. */
		LIVE_STREAM("stream");

		final String code;

		Type(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type of a track_types string; anything unknown is taken as a remote file. */
		static Type parse(String code) {
			for (Type type : values()) {
				if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
					return type;
				}
			}
			return REMOTE;
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** The asset file name or the URL; also the track's cache key. */
	public String uri;
	/** Null only for empty(). */
	public Type type;

	AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** A placeholder that matches no track, not even another empty item. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file that can be kept in the cache; live streams cannot. */
	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	/** The track has a URL worth adding to a share text. */
	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.LIVE_STREAM;
	}

	/** The same track: same uri and type. False for null and for empty(). */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && type != null && uri.equals(other.uri)
				&& type == other.type;
	}

	/** Null-safe form of matches: false when either is null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(null, null, null, null);
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.uri = in.readString();
			String type = in.readString();
			item.type = type == null ? null : Type.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
