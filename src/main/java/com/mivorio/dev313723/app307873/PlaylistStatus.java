package com.mivorio.dev313723.app307873;

/**
 * Status of a playlist manager. Stored in preferences and sent in broadcasts by name, so the
 * constants must never be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, CANCELLED_LOADING,
	ERROR_LOADING, STALE, FRESH, NOT_FOUND, SAVING, SAVED, ERROR_SAVING
}
