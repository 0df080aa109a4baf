package com.brilenor.lawasklasikoffline.dangdut;

/**
 * What a playlist manager last did. The names are stored in shared preferences, so renaming a
 * constant breaks statuses already saved on a device.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
