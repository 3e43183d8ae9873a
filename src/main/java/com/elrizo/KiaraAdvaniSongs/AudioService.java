/*
 * Holds one shared playlist reference that any thread may replace.
 */
package com.elrizo.KiaraAdvaniSongs;

/**
 * Keeps the playlist that audio playback works on. The playlist managers hand it every playlist
 * they load or expand.
 */
public final class AudioService {
    /**
     * It is volatile, so a replacement is visible across threads.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }
}
