package com.elrizo.KiaraAdvaniSongs;

	/**
	 * Shows dialog 2 for the item with only title and path. Artist, album, year and comment are
	 * blank.
	 */
	final class Audioplayer_1587161104_bf5f0e4b7e$18
        implements Runnable
    {
    final Audioplayer_1587161104_bf5f0e4b7e
        this$0;
    final AudioItem
        item;

    Audioplayer_1587161104_bf5f0e4b7e$18(Audioplayer_1587161104_bf5f0e4b7e this0, AudioItem audioItem)
        {
        this$0 = this0;
        item = audioItem;
        }

    @Override
    public final void run()
        {
        this$0.removeDialog(3);
        Audioplayer_1587161104_bf5f0e4b7e.resetTrackState(this$0);
        Audioplayer_1587161104_bf5f0e4b7e.prepareTrackDialog(this$0);
        this$0.itemTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackPath = item.path;
        Audioplayer_1587161104_bf5f0e4b7e.bindTrackFields(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
        }
    }
