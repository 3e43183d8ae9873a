/*
 * Binds the shared player to its paired PlaylistManager through static accessors and runs track
 * lookups with TrackSearch and the bound cache service. The static helpers take the activity as
 * owner and work on its track fields: clearing them, pushing them into the info view, and showing
 * or hiding the tag rows by infoReady.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;

/**
 * The player paired with Audioplayer_1587160949_07757a9aa7_PlaylistManager. Its track info shows
 * the track's name, artist, album, genre, note and path.
 */
public class Audioplayer_1587160949_07757a9aa7 extends AudioplayerActivity {
    /**
     * These stay blank until a lookup fills them, and the view shows them only after
     * updateTrackFields.
     */
    String trackName = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackNote = "";
    String trackPath = "";
    boolean infoReady;
    /**
     * The message of the last lookup that found no path or no file.
     */
    String searchError;

    @Override
    String getManagerPrefix() {
        return Audioplayer_1587160949_07757a9aa7_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587160949_07757a9aa7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1587160949_07757a9aa7_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587160949_07757a9aa7_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void findTrack(AudioItem item) {
        // cacheService may still be null if the service has not bound yet, and it is passed on as
        // it is.
        new TrackSearch(this, cacheService).find(item, new TrackSearchListener(this, item));
    }

    static void handleTrackResult(Audioplayer_1587160949_07757a9aa7 owner, AudioItem item, TrackResult result) {
        // Hands the result to readTrackInfo with one callback for read tags, one for when there is
        // no file, and one for a failed read.
        owner.readTrackInfo(result, new TrackInfoLoadedCallback(owner, item), new ShowTrackInfoRunnable(owner, item),
            new TrackInfoErrorRunnable(owner));
    }

    static void clearTrackInfo(Audioplayer_1587160949_07757a9aa7 owner) {
        owner.trackName = owner.trackArtist = owner.trackAlbum = owner.trackGenre = owner.trackNote = owner.trackPath = "";
        owner.infoReady = false;
    }

    static void refreshTrackView(Audioplayer_1587160949_07757a9aa7 owner) {
        owner.showTagRows(owner.infoReady);
    }

    static void updateTrackFields(Audioplayer_1587160949_07757a9aa7 owner) {
        // The genre fills the tag row, and the note and path rows take the last two values.
        owner.bindTrackInfo(owner.trackName, owner.trackArtist, owner.trackAlbum, R.string.info_genre, owner.trackGenre,
            R.string.info_note, owner.trackNote, R.string.info_path, owner.trackPath);
    }
}
