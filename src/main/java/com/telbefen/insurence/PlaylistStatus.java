/*
 * Covers loading, expanding and saving, each with an in-progress, success, error and cancelled
 * outcome. Renaming a constant makes valueOf reject names stored earlier.
 */
package com.telbefen.insurence;

/**
 * Status of a playlist manager. The names are stored in shared preferences and sent in
 * broadcasts, and both are read back with valueOf.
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
