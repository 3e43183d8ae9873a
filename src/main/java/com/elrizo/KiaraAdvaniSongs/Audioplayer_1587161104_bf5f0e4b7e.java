package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;

/**
 * The player paired with Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager. Its track info shows
 * the track's title, artist, album, year, comment and path.
 */
public class Audioplayer_1587161104_bf5f0e4b7e extends AudioplayerActivity {
    String itemTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    boolean infoLoaded;
    /**
     * The message of the last lookup that found no path or no file.
     */
    String errorMessage;

    @Override
    String getManagerPrefix() {
        return Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void findTrack(AudioItem item) {
        new TrackSearch(this, cacheService).find(item, new Audioplayer_1587161104_bf5f0e4b7e$16(this, item));
    }

    static void showTrackResult(Audioplayer_1587161104_bf5f0e4b7e owner, AudioItem item, TrackResult result) {
        owner.readTrackInfo(result, new Audioplayer_1587161104_bf5f0e4b7e$17(owner, item),
            new Audioplayer_1587161104_bf5f0e4b7e$18(owner, item), new Audioplayer_1587161104_bf5f0e4b7e$19(owner));
    }

    static void resetTrackState(Audioplayer_1587161104_bf5f0e4b7e owner) {
        owner.itemTitle = owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackComment = owner.trackPath = "";
        owner.infoLoaded = false;
    }

    static void bindTrackFields(Audioplayer_1587161104_bf5f0e4b7e owner) {
        owner.bindTrackInfo(owner.itemTitle, owner.trackArtist, owner.trackAlbum, R.string.info_year, owner.trackYear,
            R.string.info_comment, owner.trackComment, R.string.info_path, owner.trackPath);
    }

    static void prepareTrackDialog(Audioplayer_1587161104_bf5f0e4b7e owner) {
        owner.showTagRows(owner.infoLoaded);
    }
}
