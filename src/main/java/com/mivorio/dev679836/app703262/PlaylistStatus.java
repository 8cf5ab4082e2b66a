package com.mivorio.dev679836.app703262;

/**
 * The state of a playlist manager's last request. The managers store it by name() in their
 * preferences and read it back with valueOf, so renaming a constant breaks stored statuses.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
