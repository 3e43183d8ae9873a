/*
 * Works like its sibling player but wires the lookup to its own nested callbacks. SearchListener
 * routes a result into readTrackInfo, which then calls InfoLoadedCallback with the tags,
 * ShowInfoRunnable when there is no file, or InfoErrorRunnable on a failed read, each on the main
 * thread. Each of these removes dialog 3 first, and the first two write the owner's track fields
 * before showing dialog 2.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player paired with Audioplayer_1587161005_f02fdbda33_PlaylistManager. Its track info shows
 * the track's title, artist, album, year, comment and description.
 */
public class Audioplayer_1587161005_f02fdbda33 extends AudioplayerActivity {
    /**
     * These stay blank until a result arrives, and the view shows them only after
     * updateTrackFields. In every shown path, trackComment ends up empty.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * Decides whether refreshTrackView shows the artist, album and year rows.
     */
    boolean trackInfoShown;
    /**
     * The message of the last lookup that found no path or no file.
     */
    String errorMessage;

    @Override
    String getManagerPrefix() {
        // This is the prefix shared by this manager's actions and broadcasts, for example before
        // "broadcast.PLAYLIST_LOADED".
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
        // A new TrackSearch and listener are made for each long press, and cacheService is passed
        // even while it is null.
        new TrackSearch(this, cacheService).find(item, new SearchListener(this, item));
    }

    /**
     * Handles the lookup's result.
     */
    static void handleTrackResult(Audioplayer_1587161005_f02fdbda33 owner, AudioItem item, TrackResult result) {
        owner.readTrackInfo(result, new InfoLoadedCallback(owner, item), new ShowInfoRunnable(owner, item),
            new InfoErrorRunnable(owner));
    }

    /**
     * Clears the track fields.
     */
    static void clearTrackInfo(Audioplayer_1587161005_f02fdbda33 owner) {
        // The chained assignment sets all six fields to the same empty string.
        owner.trackTitle = owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackComment = owner.trackDescription = "";
        owner.trackInfoShown = false;
    }

    /**
     * Puts the track fields into the track info view.
     */
    static void updateTrackFields(Audioplayer_1587161005_f02fdbda33 owner) {
        // The year goes in the tag row under the year label, the comment in the note row, and the
        // description in the path row.
        owner.bindTrackInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, R.string.info_year, owner.trackYear,
            R.string.info_comment, owner.trackComment, R.string.info_description, owner.trackDescription);
    }

    /**
     * Refreshes the track info view.
     */
    static void refreshTrackView(Audioplayer_1587161005_f02fdbda33 owner) {
        // Only the artist, album and year rows depend on the flag, while the title, comment and
        // description rows stay visible.
        owner.showTagRows(owner.trackInfoShown);
    }

    /**
     * Forwards the search result together with the item this listener was created for.
     */
    static final class SearchListener implements TrackSearch.Callback
    {
        /**
         * The item is kept so the result can be matched with the track that was long-pressed.
         */
        final Audioplayer_1587161005_f02fdbda33 owner;
        final AudioItem audioItem;

        SearchListener(Audioplayer_1587161005_f02fdbda33 activity, AudioItem item)
        {
            owner = activity;
            audioItem = item;
        }

        @Override
        public final void onResult(TrackResult trackresult)
        {
            handleTrackResult(owner, audioItem, trackresult);
        }

        @Override
        public final void onError(String message, int status)
        {
            // The message is recorded only for codes -3 and -1. Every other code is dropped.
            if (status == -3 || status == -1)
            {
                owner.errorMessage = message;
            }
        }
    }

    /**
     * Fills the track fields from the info and shows dialog 2.
     */
    static final class InfoLoadedCallback implements TrackInfoCallback
    {
        final Audioplayer_1587161005_f02fdbda33 owner;
        final AudioItem audioItem;

        InfoLoadedCallback(Audioplayer_1587161005_f02fdbda33 activity, AudioItem item)
        {
            owner = activity;
            audioItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            owner.removeDialog(DIALOG_LOADING);
            clearTrackInfo(owner);
            // clearTrackInfo has already blanked everything, so from here the title and
            // description come from the item and the tags from the info.
            owner.trackTitle = audioItem.title;
            // Null info clears artist, album and year, so values from the previous track never carry
            // over.
            if (trackinfo != null)
            {
                owner.trackArtist = trackinfo.artist;
                owner.trackAlbum = trackinfo.album;
                owner.trackYear = trackinfo.year;
            } else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            // The comment is cleared whether or not info was returned.
            owner.trackComment = "";
            owner.trackDescription = audioItem.description;
            // The fields are pushed into the view only after all the assignments, so the view
            // shows this track's values together.
            updateTrackFields(owner);
            // All track fields are set before showDialog(DIALOG_TRACK_INFO) so the dialog is built
            // from the current values.
            owner.trackInfoShown = true;
            // With the flag set just above, this shows the artist, album and year rows.
            refreshTrackView(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows dialog 2 for the item with only its title and description.
     */
    static final class ShowInfoRunnable
        implements Runnable
    {
        final Audioplayer_1587161005_f02fdbda33 owner;
        final AudioItem audioItem;

        @Override
        public final void run()
        {
            // This does the same as the TrackInfoCallback path but without any info. It clears every
            // metadata field and keeps only the item's title and description.
            owner.removeDialog(DIALOG_LOADING);
            clearTrackInfo(owner);
            // This refresh runs right after clearTrackInfo set trackInfoShown to false, so the
            // artist, album and year rows end up hidden. Setting the flag to true below does not
            // show them until the next refresh.
            refreshTrackView(owner);
            owner.trackTitle = audioItem.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackComment = "";
            owner.trackDescription = audioItem.description;
            // The view gets only the title and the description, and the hidden tag rows hold empty
            // values.
            updateTrackFields(owner);
            owner.trackInfoShown = true;
            // Dialog 2 reuses the same info view, so it shows what updateTrackFields just wrote.
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        ShowInfoRunnable(Audioplayer_1587161005_f02fdbda33 activity, AudioItem item)
        {
            owner = activity;
            audioItem = item;
        }
    }

    /**
     * Removes dialog 3 and tells the user that track info could not be obtained.
     */
    static final class InfoErrorRunnable
        implements Runnable
    {
        final Audioplayer_1587161005_f02fdbda33 owner;

        @Override
        public final void run()
        {
            // No track field is changed and dialog 2 is not shown, so the fields keep the values
            // of the last track shown.
            owner.removeDialog(DIALOG_LOADING);
            // Dialog 3 is removed first so the toast is not hidden behind it.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        InfoErrorRunnable(Audioplayer_1587161005_f02fdbda33 activity)
        {
            owner = activity;
        }
    }
}
