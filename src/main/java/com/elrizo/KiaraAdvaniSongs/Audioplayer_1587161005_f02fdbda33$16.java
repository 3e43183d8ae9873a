package com.elrizo.KiaraAdvaniSongs;

final class Audioplayer_1587161005_f02fdbda33$16 implements TrackSearch.Callback
{
    final Audioplayer_1587161005_f02fdbda33 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1587161005_f02fdbda33$16(Audioplayer_1587161005_f02fdbda33 audioplayer_1587161005_f02fdbda33, AudioItem audioitem)
    {
        this$0 = audioplayer_1587161005_f02fdbda33;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        // The result is forwarded together with the item this listener was created for.
        Audioplayer_1587161005_f02fdbda33.access$3300(this$0, val$audioItem, trackresult);
    }

    @Override
    public final void onError(java.lang.String s, int i)
    {
        // The message is recorded only for codes -3 and -1. Every other code is dropped.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
