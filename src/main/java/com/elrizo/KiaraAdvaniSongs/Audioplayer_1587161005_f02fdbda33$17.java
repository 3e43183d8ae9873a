package com.elrizo.KiaraAdvaniSongs;

final class Audioplayer_1587161005_f02fdbda33$17 implements TrackInfoCallback
{
    final Audioplayer_1587161005_f02fdbda33 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1587161005_f02fdbda33$17(Audioplayer_1587161005_f02fdbda33 audioplayer_1587161005_f02fdbda33, AudioItem audioitem)
    {
        this$0 = audioplayer_1587161005_f02fdbda33;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        Audioplayer_1587161005_f02fdbda33.access$5300(this$0);
        this$0.trackTitle = val$audioItem.title;
        // Null info clears artist, album and year, so values from the previous track never carry
        // over.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The comment is cleared whether or not info was returned.
        this$0.trackComment = "";
        this$0.trackDescription = val$audioItem.description;
        Audioplayer_1587161005_f02fdbda33.access$5100(this$0);
        // All track fields are set before showDialog(2) so the dialog is built from the current
        // values.
        this$0.trackInfoShown = true;
        Audioplayer_1587161005_f02fdbda33.access$5500(this$0);
        this$0.showDialog(2);
    }
}
