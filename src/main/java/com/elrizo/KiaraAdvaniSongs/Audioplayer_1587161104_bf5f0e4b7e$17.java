package com.elrizo.KiaraAdvaniSongs;

	/**
	 * Removes dialog 3, fills the track fields from the info, then shows dialog 2. A null info
	 * leaves artist, album and year empty. The comment is always cleared.
	 */
	final class Audioplayer_1587161104_bf5f0e4b7e$17 implements TrackInfoCallback
    {
    final Audioplayer_1587161104_bf5f0e4b7e
        this$0;
    final AudioItem
        item;

    Audioplayer_1587161104_bf5f0e4b7e$17(Audioplayer_1587161104_bf5f0e4b7e this0, AudioItem audioItem)
        {
        this$0 = this0;
        item = audioItem;
        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
        {
        this$0.removeDialog(3);
        Audioplayer_1587161104_bf5f0e4b7e.resetTrackState(this$0);
        this$0.itemTitle = item.title;
        if (trackInfo != null)
            {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
            }
        else
            {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
            }
        this$0.trackComment = "";
        this$0.trackPath = item.path;
        Audioplayer_1587161104_bf5f0e4b7e.bindTrackFields(this$0);
        // The fields are bound and marked loaded before the dialog is prepared and shown.
        this$0.infoLoaded = true;
        Audioplayer_1587161104_bf5f0e4b7e.prepareTrackDialog(this$0);
        this$0.showDialog(2);
        }
    }
