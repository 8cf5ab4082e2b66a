package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its current index and modes. Built by a PlaylistExpander from
 * the four track arrays, and saved and loaded by a PlaylistLoader. The methods are synchronized
 * because the screens read the items from worker threads while the main thread may shuffle.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Cycled OFF, ONE_TRACK, ALL_TRACKS by the screens. */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why next() is called: by the user, or by the player at the end of a track. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/** How an expander's tracks are loaded; AUTOMATIC is the only mode. */
	public enum LoadMode {
		AUTOMATIC
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** The owner screen's class name: the playlist's identity. */
	public String id;
	/** The storage key, such as "Audio223538/playlist_703262_679836_223538". */
	public String name;
	public String title;
	/** Asset tracks are opened at folder + "/" + uri when the folder is not empty. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Never null; a built or loaded playlist is Stopped. Not saved. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	// Metadata the managers copy from a playlist onto its expansion; saved with the playlist.
	public String description;
	public String author;
	public String artwork;
	public String artist;
	public String album;
	public String genre;
	public String year;
	public String link;
	public String copyright;
	public String category;
	public String extension;
	public boolean resStreamsEnabled;
	public boolean httpStreamsEnabled;
	public boolean htmlBrowsingEnabled;
	public boolean autoDownloadEnabled;
	public boolean autoAdvance;
	/** Position in the current track, in milliseconds. */
	public int playbackPosition;
	/** The track arrays the playlist was built from, in their original order. */
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	private final List<AudioItem> items = new ArrayList<AudioItem>();

	private int currentIndex = -1;

	Playlist() {
	}

	public synchronized int size() {
		return items.size();
	}

	/** Null when the index is out of range. */
	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when no track is current. */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/** Accepts -1 (no current track) or a valid index; anything else is ignored. */
	public synchronized void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	/**
	 * Moves to the next track. An automatic advance repeats the track under ONE_TRACK and, at
	 * the end, starts over under ALL_TRACKS or leaves no track current. A manual one always moves
	 * on and wraps from the last track to the first.
	 */
	public synchronized void next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return;
		}

		boolean automatic = mode == AdvanceMode.AUTOMATIC;

		if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}

		int index = currentIndex + 1;

		if (index >= items.size()) {
			index = !automatic || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}

		currentIndex = index;
	}

	/** Moves to the previous track, wrapping from the first (or from none) to the last. */
	public synchronized void previous() {
		if (items.isEmpty()) {
			return;
		}

		currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
	}

	/** The item's uri, which is also its cache key; null out of range. */
	public synchronized String getUrl(int index) {
		AudioItem item = getItem(index);

		return item == null ? null : item.uri;
	}

	/** The index of this very item, else of the first matching track; -1 if absent. */
	public synchronized int indexOf(AudioItem item) {
		if (item == null) {
			return -1;
		}

		int index = items.indexOf(item);

		for (int i = 0; index == -1 && i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				index = i;
			}
		}

		return index;
	}

	/** The index of the first track with this uri; -1 if absent. */
	public synchronized int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}

		return -1;
	}

	/** The same logical playlist (same id), whether or not the same object. False for null. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** The very same object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same tracks in the same order; true for the same object. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}

		List<AudioItem> mine = snapshot();
		List<AudioItem> theirs = other == null ? null : other.snapshot();

		if (theirs == null || theirs.size() != mine.size()) {
			return false;
		}

		for (int i = 0; i < mine.size(); i++) {
			if (!mine.get(i).matches(theirs.get(i))) {
				return false;
			}
		}

		return true;
	}

	/** The same tracks, in any order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == this) {
			return true;
		}

		List<AudioItem> mine = snapshot();
		List<AudioItem> theirs = other == null ? null : other.snapshot();

		if (theirs == null || theirs.size() != mine.size()) {
			return false;
		}

		for (AudioItem item : mine) {
			int found = -1;

			for (int i = 0; found == -1 && i < theirs.size(); i++) {
				if (item.matches(theirs.get(i))) {
					found = i;
				}
			}

			if (found == -1) {
				return false;
			}

			theirs.remove(found);
		}

		return true;
	}

	/** Reorders the tracks at random; the current track stays current at its new index. */
	public synchronized void shuffle() {
		AudioItem current = getCurrentItem();

		Collections.shuffle(items);

		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * True when the arrays describe a playlist the manager expands and keeps in its file: as
	 * many types as files, and at least one track that is not an asset (a remote file or a live
	 * stream, whose details come from the network).
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);

		if (files.length == 0 || types.length != files.length) {
			return false;
		}

		for (String type : types) {
			if (AudioItem.Type.parse(type) != AudioItem.Type.ASSET) {
				return true;
			}
		}

		return false;
	}

	private synchronized List<AudioItem> snapshot() {
		return new ArrayList<AudioItem>(items);
	}

	private JSONObject toJson(long timestamp) throws JSONException {
		JSONObject json = new JSONObject();

		json.put("timestamp", timestamp);
		json.put("id", id);
		json.put("name", name);
		json.put("title", title);
		json.put("folder", folder);
		json.put("shuffleMode", shuffleMode == null ? null : shuffleMode.name());
		json.put("repeatMode", repeatMode == null ? null : repeatMode.name());
		json.put("description", description);
		json.put("author", author);
		json.put("artwork", artwork);
		json.put("artist", artist);
		json.put("album", album);
		json.put("genre", genre);
		json.put("year", year);
		json.put("link", link);
		json.put("copyright", copyright);
		json.put("category", category);
		json.put("extension", extension);
		json.put("resStreamsEnabled", resStreamsEnabled);
		json.put("httpStreamsEnabled", httpStreamsEnabled);
		json.put("htmlBrowsingEnabled", htmlBrowsingEnabled);
		json.put("autoDownloadEnabled", autoDownloadEnabled);
		json.put("autoAdvance", autoAdvance);
		json.put("playbackPosition", playbackPosition);
		json.put("files", toJson(files));
		json.put("titles", toJson(titles));
		json.put("descriptions", toJson(descriptions));
		json.put("trackTypes", toJson(trackTypes));

		JSONArray tracks = new JSONArray();

		synchronized (this) {
			json.put("currentIndex", currentIndex);

			for (AudioItem item : items) {
				JSONObject track = new JSONObject();

				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("uri", item.uri);
				track.put("type", item.type == null ? null : item.type.code);
				tracks.put(track);
			}
		}

		json.put("tracks", tracks);

		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();

		playlist.id = string(json, "id");
		playlist.name = string(json, "name");
		playlist.title = string(json, "title");
		playlist.folder = string(json, "folder");
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
		playlist.description = string(json, "description");
		playlist.author = string(json, "author");
		playlist.artwork = string(json, "artwork");
		playlist.artist = string(json, "artist");
		playlist.album = string(json, "album");
		playlist.genre = string(json, "genre");
		playlist.year = string(json, "year");
		playlist.link = string(json, "link");
		playlist.copyright = string(json, "copyright");
		playlist.category = string(json, "category");
		playlist.extension = string(json, "extension");
		playlist.resStreamsEnabled = json.optBoolean("resStreamsEnabled");
		playlist.httpStreamsEnabled = json.optBoolean("httpStreamsEnabled");
		playlist.htmlBrowsingEnabled = json.optBoolean("htmlBrowsingEnabled");
		playlist.autoDownloadEnabled = json.optBoolean("autoDownloadEnabled");
		playlist.autoAdvance = json.optBoolean("autoAdvance");
		playlist.playbackPosition = json.optInt("playbackPosition");
		playlist.files = strings(json, "files");
		playlist.titles = strings(json, "titles");
		playlist.descriptions = strings(json, "descriptions");
		playlist.trackTypes = strings(json, "trackTypes");

		JSONArray tracks = json.getJSONArray("tracks");

		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
					string(track, "uri"), AudioItem.Type.parse(string(track, "type")));

			item.artist = string(track, "artist");
			item.album = string(track, "album");
			item.year = string(track, "year");
			playlist.items.add(item);
		}

		playlist.setCurrentIndex(json.optInt("currentIndex", -1));

		return playlist;
	}

	private static JSONArray toJson(String[] values) {
		if (values == null) {
			return null;
		}

		JSONArray array = new JSONArray();

		for (String value : values) {
			array.put(value == null ? JSONObject.NULL : value);
		}

		return array;
	}

	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	private static String[] strings(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);

		if (array == null) {
			return null;
		}

		String[] values = new String[array.length()];

		for (int i = 0; i < values.length; i++) {
			values[i] = array.isNull(i) ? null : array.optString(i);
		}

		return values;
	}

	private static String[] concat(String[] first, String[] second) {
		if (first == null || first.length == 0) {
			return second;
		}

		if (second == null || second.length == 0) {
			return first;
		}

		String[] all = new String[first.length + second.length];

		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);

		return all;
	}

	private static String at(String[] values, int index) {
		return values != null && index < values.length ? values[index] : null;
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's private files. The file
	 * records when it was saved, which the managers compare with their max age. The state field
	 * may be set to CANCELLED from another thread; a running load checks it between reads.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE = AtomicReferenceFieldUpdater
				.newUpdater(PlaylistLoader.class, LoadState.class, "state");

		public volatile LoadState state = LoadState.PENDING;

		/** When the loaded or saved file was saved, in System.currentTimeMillis() terms. */
		public long timestamp;

		/** The playlist to save, or the one a load produced. */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file; timestamp is set on return. A missing file throws
		 * FileNotFoundException and unreadable content an IOException, both leaving FAILED. A
		 * cancel returns quietly, leaving CANCELLED.
		 */
		public void load(Context context, String fileName) throws IOException {
			if (!start()) {
				return;
			}

			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream text = new ByteArrayOutputStream();

				try {
					byte[] buffer = new byte[4096];
					int count;

					while ((count = in.read(buffer)) != -1) {
						if (isCancelled()) {
							return;
						}

						text.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}

				JSONObject json = new JSONObject(new String(text.toByteArray(), UTF8));
				Playlist loaded = fromJson(json);

				timestamp = json.getLong("timestamp");
				playlist = loaded;
				finish(LoadState.DONE);
			} catch (FileNotFoundException e) {
				finish(LoadState.FAILED);
				throw e;
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoadState.FAILED);
				throw new IOException("Not a playlist file: " + fileName, e);
			}
		}

		/** The playlist the last load produced; null unless it completed. */
		public Playlist readPlaylist(Context context) {
			return state == LoadState.DONE ? playlist : null;
		}

		/** Writes the playlist, with the current time, through a temporary file. */
		public void save(Context context, String fileName) throws IOException {
			if (playlist == null || fileName == null || "".equals(fileName)) {
				throw new IOException("Nothing to save, or no file name");
			}

			start();

			try {
				long now = System.currentTimeMillis();
				byte[] bytes = playlist.toJson(now).toString().getBytes(UTF8);
				String tempName = fileName + ".tmp";
				OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);

				try {
					out.write(bytes);
				} finally {
					out.close();
				}

				File target = context.getFileStreamPath(fileName);

				if (!context.getFileStreamPath(tempName).renameTo(target)) {
					throw new IOException("Cannot write " + target);
				}

				timestamp = now;
				finish(LoadState.DONE);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				throw new IOException("Cannot write playlist " + fileName, e);
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		/** Moves to RUNNING unless cancelled; a cancel set by another thread is never undone. */
		private boolean start() {
			LoadState current;

			do {
				current = state;

				if (current == LoadState.CANCELLED) {
					return false;
				}
			} while (!STATE.compareAndSet(this, current, LoadState.RUNNING));

			return true;
		}

		private void finish(LoadState end) {
			STATE.compareAndSet(this, LoadState.RUNNING, end);
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 * The fields are copied onto the playlist. It can be cancelled from another thread, and a
	 * cancelled expander stays cancelled and builds nothing.
	 */
	public static class PlaylistExpander {

		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		/** Becomes the playlist's name. */
		public String path;
		public String id;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Kept as the playlist's current index when it is valid there. */
		public int currentIndex = -1;
		public String title;
		public String folder;
		public String description;
		public String author;
		public String artwork;
		/** Artist, album and year also go to each track. */
		public String artist;
		public String album;
		public String genre;
		public String year;
		public String link;
		public String copyright;
		public String category;
		public String extension;
		public boolean resStreamsEnabled;
		public boolean httpStreamsEnabled;
		public boolean htmlBrowsingEnabled;
		public boolean autoDownloadEnabled;
		public boolean autoAdvance;
		public int playbackPosition;
		/** The tracks so far; addTracks appends to them. */
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		private volatile boolean cancelled;

		private volatile int phase = PENDING;

		/** The id defaults to the class name of the context, the owner screen. */
		public PlaylistExpander(Context context) {
			this.id = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.path = name;
		}

		/** Appends the tracks of four string-array resources. */
		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = context.getResources();

			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Appends tracks; one per file, with the entries at the same index in the others. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			this.files = concat(this.files, files);
			this.titles = concat(this.titles, titles);
			this.descriptions = concat(this.descriptions, descriptions);
			this.trackTypes = concat(this.trackTypes, types);

			return this;
		}

		/** The playlist; null once cancelled. */
		public Playlist build() {
			if (cancelled) {
				return null;
			}

			phase = RUNNING;

			try {
				Playlist playlist = new Playlist();

				playlist.id = id;
				playlist.name = path;
				playlist.title = title;
				playlist.folder = folder;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.description = description;
				playlist.author = author;
				playlist.artwork = artwork;
				playlist.artist = artist;
				playlist.album = album;
				playlist.genre = genre;
				playlist.year = year;
				playlist.link = link;
				playlist.copyright = copyright;
				playlist.category = category;
				playlist.extension = extension;
				playlist.resStreamsEnabled = resStreamsEnabled;
				playlist.httpStreamsEnabled = httpStreamsEnabled;
				playlist.htmlBrowsingEnabled = htmlBrowsingEnabled;
				playlist.autoDownloadEnabled = autoDownloadEnabled;
				playlist.autoAdvance = autoAdvance;
				playlist.playbackPosition = playbackPosition;
				playlist.files = files;
				playlist.titles = titles;
				playlist.descriptions = descriptions;
				playlist.trackTypes = trackTypes;

				for (int i = 0; files != null && i < files.length; i++) {
					if (cancelled) {
						return null;
					}

					AudioItem item = new AudioItem(at(titles, i), at(descriptions, i), files[i],
							AudioItem.Type.parse(at(trackTypes, i)));

					item.artist = artist;
					item.album = album;
					item.year = year;
					playlist.items.add(item);
				}

				playlist.setCurrentIndex(currentIndex);

				return playlist;
			} finally {
				phase = DONE;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return phase == PENDING;
		}

		public boolean isRunning() {
			return phase == RUNNING;
		}
	}
}
