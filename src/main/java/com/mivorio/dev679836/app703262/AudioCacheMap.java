package com.mivorio.dev679836.app703262;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache of one cache file: track URI (key) to CacheItem. It is read and changed from the
 * main thread and from worker threads (sync tasks, saver, updater), so every access holds the
 * map's lock; listeners and callbacks are called outside it. getItem hands out copies.
 */
public class AudioCacheMap {
	/** Told when the map itself deletes a file (a copy replaced by another one in merge). */
	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public volatile DeleteCallback deleteCallback;
	public volatile StatusListener statusListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/** A copy of the entry, or CacheItem.empty() for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	/** Creates the entry when the key is new; every call is reported to the status listener. */
	public void setStatus(String key, CacheItem.CacheState status) {
		if (key == null || key.length() == 0 || status == null) {
			return;
		}
		synchronized (this) {
			obtain(key).state = status;
		}
		notifyStatus(key, status);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Creates the entry when the key is new. The flag is not a status, so no listener is told. */
	public synchronized void setCached(String key, boolean cached) {
		if (key != null && key.length() > 0) {
			obtain(key).downloaded = cached;
		}
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.downloaded;
	}

	/** Only changes an existing entry. */
	public synchronized void setProgress(String key, int progress) {
		CacheItem item = key != null ? items.get(key) : null;
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * For a key, the absolute path of its file ("" when it has none). Callers also pass a
	 * CacheItem.fileName: a bare name that is not a key resolves inside the cache directory.
	 */
	public String getFilePath(String keyOrFileName) {
		if (keyOrFileName == null || keyOrFileName.length() == 0) {
			return "";
		}
		String fileName;
		synchronized (this) {
			CacheItem item = items.get(keyOrFileName);
			if (item != null) {
				fileName = item.fileName;
			} else if (keyOrFileName.indexOf('/') < 0 && keyOrFileName.indexOf(':') < 0
					&& keyOrFileName.indexOf(File.separatorChar) < 0) {
				fileName = keyOrFileName;
			} else {
				fileName = "";
			}
		}
		return resolve(fileName);
	}

	/** Records the file of a key (creating the entry); a file inside the cache directory is kept by name. */
	public synchronized void setFilePath(String key, String path) {
		if (key == null || key.length() == 0) {
			return;
		}
		String fileName = "";
		if (path != null && path.length() > 0) {
			File file = new File(path);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && parent.getAbsolutePath().equals(new File(getDirectory()).getAbsolutePath())) {
				fileName = file.getName();
			} else {
				fileName = file.getAbsolutePath();
			}
		}
		obtain(key).fileName = fileName;
	}

	/**
	 * A path in the cache directory, named after the URI's last segment, that neither exists on
	 * disk nor belongs to another entry; the downloader never overwrites, so the name must be new.
	 */
	public synchronized String createFilePath(String uri) {
		String name = uri != null ? uri : "";
		int cut = indexOfAny(name, "?#");
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		StringBuilder clean = new StringBuilder();
		for (int i = 0; i < name.length() && clean.length() < 64; i++) {
			char c = name.charAt(i);
			clean.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
		}
		name = clean.toString();
		while (name.startsWith(".")) {
			name = name.substring(1);
		}
		if (name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";

		Set<String> used = new HashSet<String>();
		for (CacheItem item : items.values()) {
			used.add(item.fileName);
		}
		File dir = new File(getDirectory());
		String candidate = name;
		for (int n = 1; used.contains(candidate) || new File(dir, candidate).exists()
				|| new File(dir, candidate + HttpDownloader.PARTIAL_SUFFIX).exists(); n++) {
			candidate = base + "-" + n + ext;
		}
		return new File(dir, candidate).getAbsolutePath();
	}

	/** The directory of cached audio files ("" before NetworkState.init). */
	public String getDirectory() {
		File dir = NetworkState.getCacheDirectory();
		return dir != null ? dir.getAbsolutePath() : "";
	}

	/**
	 * Adds the other map's entries, replacing entries of the same key. When both copies of a key
	 * are downloaded to different files, the replaced file is deleted and deleteCallback told.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		Map<String, CacheItem> incoming = other.snapshot();
		List<String[]> replaced = new ArrayList<String[]>();
		synchronized (this) {
			Set<String> kept = new HashSet<String>();
			for (CacheItem item : incoming.values()) {
				kept.add(item.fileName);
			}
			for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
				CacheItem old = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				if (old != null && old.downloaded && item.downloaded && old.fileName.length() > 0
						&& !kept.contains(old.fileName)) {
					replaced.add(new String[] { entry.getKey(), resolve(old.fileName) });
				}
				items.put(entry.getKey(), item);
			}
		}
		for (String[] entry : replaced) {
			File file = new File(entry[1]);
			boolean deleted = !file.exists() || file.delete();
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				callback.onDeleted(entry[0], entry[1], deleted);
			}
		}
	}

	/** Writes the map as JSON to a temporary file that then replaces the target. */
	public void save(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("key", entry.getKey());
				object.put("fileName", item.fileName);
				object.put("downloaded", item.downloaded);
				object.put("state", item.state.name());
				object.put("progress", item.progress);
				array.put(object);
			}
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
		File temp = new File(file.getAbsolutePath() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			out.write(new JSONObject().put("items", array).toString().getBytes(UTF8));
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Cannot write " + file);
		}
	}

	/**
	 * Reads a map written by save. A download that was running when the file was written comes
	 * back QUEUED. FileNotFoundException when the file is missing.
	 */
	public static AudioCacheMap load(File file) throws IOException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int n = 0;
			while (n < data.length) {
				int read = in.read(data, n, data.length - n);
				if (read < 0) {
					break;
				}
				n += read;
			}
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONArray array = new JSONObject(new String(data, UTF8)).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String key = object.getString("key");
				CacheItem item = new CacheItem();
				item.fileName = object.optString("fileName", "");
				item.downloaded = object.optBoolean("downloaded", false);
				item.progress = object.optInt("progress", 0);
				try {
					item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
				} catch (IllegalArgumentException e) {
					item.state = CacheItem.CacheState.NONE;
				}
				if (item.state == CacheItem.CacheState.DOWNLOADING) {
					item.state = CacheItem.CacheState.QUEUED;
				}
				if (key.length() > 0) {
					map.items.put(key, item);
				}
			}
		} catch (JSONException e) {
			throw new IOException("Invalid cache file " + file.getName() + ": " + e.getMessage());
		}
		return map;
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private String resolve(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		File file = new File(fileName);
		return file.isAbsolute() ? fileName : new File(getDirectory(), fileName).getAbsolutePath();
	}

	private void notifyStatus(String key, CacheItem.CacheState status) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}
}
