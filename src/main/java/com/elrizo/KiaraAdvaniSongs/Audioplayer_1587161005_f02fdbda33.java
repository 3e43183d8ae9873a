package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;

/**
 * The player paired with Audioplayer_1587161005_f02fdbda33_PlaylistManager. Its track info shows
 * the track's title, artist, album, year, comment and description.
 */
public class Audioplayer_1587161005_f02fdbda33 extends AudioplayerActivity {
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoShown;
    /**
     * The message of the last lookup that found no path or no file.
     */
    String errorMessage;

    @Override
    String getManagerPrefix() {
        return Audioplayer_1587161005_f02fdbda33_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587161005_f02fdbda33_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1587161005_f02fdbda33_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587161005_f02fdbda33_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void findTrack(AudioItem item) {
        new TrackSearch(this, cacheService).find(item, new Audioplayer_1587161005_f02fdbda33$16(this, item));
    }

    /**
     * Handles the lookup's result.
     */
    static void access$3300(Audioplayer_1587161005_f02fdbda33 owner, AudioItem item, TrackResult result) {
        owner.readTrackInfo(result, new Audioplayer_1587161005_f02fdbda33$17(owner, item),
            new Audioplayer_1587161005_f02fdbda33$18(owner, item), new Audioplayer_1587161005_f02fdbda33$19(owner));
    }

    /**
     * Clears the track fields.
     */
    static void access$5300(Audioplayer_1587161005_f02fdbda33 owner) {
        owner.trackTitle = owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackComment = owner.trackDescription = "";
        owner.trackInfoShown = false;
    }

    /**
     * Puts the track fields into the track info view.
     */
    static void access$5100(Audioplayer_1587161005_f02fdbda33 owner) {
        owner.bindTrackInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, R.string.info_year, owner.trackYear,
            R.string.info_comment, owner.trackComment, R.string.info_description, owner.trackDescription);
    }

    /**
     * Refreshes the track info view.
     */
    static void access$5500(Audioplayer_1587161005_f02fdbda33 owner) {
        owner.showTagRows(owner.trackInfoShown);
    }
}
