package com.elrizo.KiaraAdvaniSongs;

import android.widget.Toast;

final class Audioplayer_1587161005_f02fdbda33$19
    implements Runnable
{
    final Audioplayer_1587161005_f02fdbda33 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not
        // hidden behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1587161005_f02fdbda33$19(Audioplayer_1587161005_f02fdbda33 audioplayer_1587161005_f02fdbda33)
    {
        this$0 = audioplayer_1587161005_f02fdbda33;
    }
}
