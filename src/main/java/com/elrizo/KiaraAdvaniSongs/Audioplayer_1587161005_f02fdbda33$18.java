package com.elrizo.KiaraAdvaniSongs;

final class Audioplayer_1587161005_f02fdbda33$18
    implements Runnable
{
    final Audioplayer_1587161005_f02fdbda33 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        // This does the same as the TrackInfoCallback path but without any info. It clears every
        // metadata field and keeps only the item's title and description.
        this$0.removeDialog(3);
        Audioplayer_1587161005_f02fdbda33.access$5300(this$0);
        Audioplayer_1587161005_f02fdbda33.access$5500(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$audioItem.description;
        Audioplayer_1587161005_f02fdbda33.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1587161005_f02fdbda33$18(Audioplayer_1587161005_f02fdbda33 audioplayer_1587161005_f02fdbda33, AudioItem audioitem)
    {
        this$0 = audioplayer_1587161005_f02fdbda33;
        val$audioItem = audioitem;
    }
}
