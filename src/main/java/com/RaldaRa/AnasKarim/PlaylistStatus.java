/*
 * Names each stage of loading, expanding and saving a playlist, with the outcomes each can end in,
 * plus UNKNOWN.
 */
package com.RaldaRa.AnasKarim;

/** The outcome or stage of the playlist manager's most recent operation. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
