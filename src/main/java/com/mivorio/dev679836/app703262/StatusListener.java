package com.mivorio.dev679836.app703262;

/**
 * Told of every status change of an AudioCacheMap entry.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
