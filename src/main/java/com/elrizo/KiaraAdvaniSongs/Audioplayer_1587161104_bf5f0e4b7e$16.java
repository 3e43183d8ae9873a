package com.elrizo.KiaraAdvaniSongs;

	/**
	 * Tied to one activity and one item, and forwards the lookup result for that item.
	 */
	final class Audioplayer_1587161104_bf5f0e4b7e$16 implements TrackSearch.Callback
    {
    final Audioplayer_1587161104_bf5f0e4b7e
        this$0;
    final AudioItem
        item;

    Audioplayer_1587161104_bf5f0e4b7e$16(Audioplayer_1587161104_bf5f0e4b7e this0, AudioItem audioItem)
        {
        this$0 = this0;
        item = audioItem;
        }

    @Override
    public final void onResult(TrackResult trackResult)
        {
        Audioplayer_1587161104_bf5f0e4b7e.showTrackResult(this$0, item, trackResult);
        }

    @Override
    public final void onError(String s, int i)
        {
        // Only status codes -3 and -1 store the message. Other codes are ignored.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
        }
    }
