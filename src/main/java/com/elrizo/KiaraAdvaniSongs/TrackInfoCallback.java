/*
 * InfoLoadedCallback implements it and treats a null info as having no tags.
 */
package com.elrizo.KiaraAdvaniSongs;

/**
 * Receives the tags read from a track's file.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
