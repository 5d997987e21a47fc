package com.sollania.laguupinipinmp3cover;

/**
 * The step a PlaylistManager is at, or how its last step ended. The name is what the managers
 * store in their shared preferences and put into their broadcasts, so a constant must not be
 * renamed once a status has been stored under it.
 */
public enum PlaylistStatus {
    /**
     * Removing a constant breaks stored statuses just as renaming does. Adding one anywhere is
     * harmless.
     */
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
