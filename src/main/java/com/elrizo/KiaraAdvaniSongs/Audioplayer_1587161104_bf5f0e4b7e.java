/*
 * Hooks this activity to its PlaylistManager and shows a track's info. The four playlist overrides
 * call static methods of Audioplayer_1587161104_bf5f0e4b7e_PlaylistManager, so the current
 * playlist is read and set through that class, not kept here. findTrack runs a TrackSearch against
 * cacheService. Its SearchListener passes the result to showTrackResult, which gives readTrackInfo
 * three callbacks: one fills the fields from tags, one uses title and path only, and one shows an
 * error toast. The six string fields and infoLoaded are shared by the fillers. Each filler resets
 * them, writes them, binds them to the views and shows the track dialog.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;
import android.widget.Toast;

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
    /**
     * Set only after the fields are bound, and prepareTrackDialog passes it to showTagRows.
     */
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
        // A new TrackSearch per lookup takes cacheService as it is now. While the service is
        // unbound this is null, and the search reports that as not downloaded (-2).
        new TrackSearch(this, cacheService).find(item, new SearchListener(this, item));
    }

    static void showTrackResult(Audioplayer_1587161104_bf5f0e4b7e owner, AudioItem item, TrackResult result) {
        // readTrackInfo decides which of the three callbacks runs, and all three close over this
        // owner and item. The result always arrives, possibly with a null file, because
        // TrackSearch calls onResult after every error.
        owner.readTrackInfo(result, new InfoLoadedCallback(owner, item),
            new ShowInfoRunnable(owner, item), new InfoErrorRunnable(owner));
    }

    static void resetTrackState(Audioplayer_1587161104_bf5f0e4b7e owner) {
        // Chained assignment, so each of the six fields ends up holding the same empty string.
        owner.itemTitle = owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackComment = owner.trackPath = "";
        owner.infoLoaded = false;
    }

    static void bindTrackFields(Audioplayer_1587161104_bf5f0e4b7e owner) {
        // Title, artist and album go in as plain values. Year, comment and path each follow their
        // R.string resource id.
        owner.bindTrackInfo(owner.itemTitle, owner.trackArtist, owner.trackAlbum, R.string.info_year, owner.trackYear,
            R.string.info_comment, owner.trackComment, R.string.info_path, owner.trackPath);
    }

    static void prepareTrackDialog(Audioplayer_1587161104_bf5f0e4b7e owner) {
        owner.showTagRows(owner.infoLoaded);
    }

    /**
     * Tied to one activity and one item, and forwards the lookup result for that item.
     */
    static final class SearchListener implements TrackSearch.Callback
        {
        final Audioplayer_1587161104_bf5f0e4b7e
            owner;
        final AudioItem
            item;

        SearchListener(Audioplayer_1587161104_bf5f0e4b7e activity, AudioItem audioItem)
            {
            owner = activity;
            item = audioItem;
            }

        @Override
        public final void onResult(TrackResult trackResult)
            {
            // Runs even after onError, because TrackSearch always calls onResult last.
            showTrackResult(owner, item, trackResult);
            }

        /**
         * Status -2 (not downloaded), like any other code, leaves errorMessage holding whatever
         * message it had before.
         */
        @Override
        public final void onError(String message, int status)
            {
            // Only status codes -3 and -1 store the message. Other codes are ignored.
            if (status == -3 || status == -1)
                owner.errorMessage = message;
            }
        }

    /**
     * Removes dialog 3, fills the track fields from the info, then shows dialog 2. A null info
     * leaves artist, album and year empty. The comment is always cleared.
     */
    static final class InfoLoadedCallback implements TrackInfoCallback
        {
        final Audioplayer_1587161104_bf5f0e4b7e
            owner;
        final AudioItem
            item;

        InfoLoadedCallback(Audioplayer_1587161104_bf5f0e4b7e activity, AudioItem audioItem)
            {
            owner = activity;
            item = audioItem;
            }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
            {
            owner.removeDialog(DIALOG_LOADING);
            // Clears what is left from the previous track, including infoLoaded, before the new
            // values are written.
            resetTrackState(owner);
            owner.itemTitle = item.title;
            if (trackInfo != null)
                {
                // TrackInfo turns missing tags into empty strings, so these values are not null.
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackYear = trackInfo.year;
                }
            else
                {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
                }
            owner.trackComment = "";
            owner.trackPath = item.path;
            bindTrackFields(owner);
            // The fields are bound and marked loaded before the dialog is prepared and shown.
            owner.infoLoaded = true;
            prepareTrackDialog(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
            }
        }

    /**
     * Shows dialog 2 for the item with only title and path. Artist, album, year and comment are
     * blank.
     */
    static final class ShowInfoRunnable
            implements Runnable
        {
        final Audioplayer_1587161104_bf5f0e4b7e
            owner;
        final AudioItem
            item;

        ShowInfoRunnable(Audioplayer_1587161104_bf5f0e4b7e activity, AudioItem audioItem)
            {
            owner = activity;
            item = audioItem;
            }

        @Override
        public final void run()
            {
            owner.removeDialog(DIALOG_LOADING);
            resetTrackState(owner);
            // The tag rows are prepared right after the reset, so showTagRows receives false here.
            // In InfoLoadedCallback the call comes after infoLoaded is set to true.
            prepareTrackDialog(owner);
            owner.itemTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackComment = "";
            owner.trackPath = item.path;
            bindTrackFields(owner);
            owner.infoLoaded = true;
            owner.showDialog(DIALOG_TRACK_INFO);
            }
        }

    /**
     * Removes dialog 3 and tells the user that track info could not be obtained.
     */
    static final class InfoErrorRunnable
            implements Runnable
        {
        final Audioplayer_1587161104_bf5f0e4b7e
            owner;

        InfoErrorRunnable(Audioplayer_1587161104_bf5f0e4b7e activity)
            {
            owner = activity;
            }

        @Override
        public final void run()
            {
            // No field is reset and no track dialog is shown, so the previous track's values stay
            // in the fields.
            owner.removeDialog(DIALOG_LOADING);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
}
