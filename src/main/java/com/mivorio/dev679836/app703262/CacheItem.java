package com.mivorio.dev679836.app703262;

/**
 * One entry of the audio cache, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** A complete copy of the track is on disk. */
	public boolean downloaded;
	/** Bare name of the file inside the cache directory, "" when none is assigned. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** Stored playback position in milliseconds. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
