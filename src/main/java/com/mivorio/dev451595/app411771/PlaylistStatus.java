/*
 * Stages and outcomes of loading, expanding and saving a playlist; stored names must match these
 * constants.
 */
package com.mivorio.dev451595.app411771;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
