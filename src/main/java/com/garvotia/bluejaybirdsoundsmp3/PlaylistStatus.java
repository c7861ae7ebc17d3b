/*
 * Enumerates the states a playlist manager passes through while loading, expanding and saving;
 * renaming a constant strands the names already stored.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Status of the last playlist manager operation. The names are stored in the managers' preferences
 * and sent in their broadcasts, and are read back with valueOf.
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
