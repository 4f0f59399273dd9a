/*
 * Lists the phases of a playlist job (loading, expanding, saving), each followed by its possible
 * outcomes, with UNKNOWN apart.
 */
package com.mivorio.dev433056.app471224;

/**
 * The state of a playlist manager's last job. The names are stored in preferences and sent in the
 * STATUS extra, then read back with valueOf: do not rename them.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
