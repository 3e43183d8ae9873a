/*
 * Values come in groups per step: loading, expanding and saving, each with its outcomes, plus
 * UNKNOWN.
 */
package com.elrizo.KiaraAdvaniSongs;

/**
 * Status of a PlaylistManager request, stored by name in shared preferences.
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
