package com.elrizo.KiaraAdvaniSongs;

import android.widget.Toast;

	/**
	 * Removes dialog 3 and tells the user that track info could not be obtained.
	 */
	final class Audioplayer_1587161104_bf5f0e4b7e$19
        implements Runnable
    {
    final Audioplayer_1587161104_bf5f0e4b7e
        this$0;

    Audioplayer_1587161104_bf5f0e4b7e$19(Audioplayer_1587161104_bf5f0e4b7e this0)
        {
        this$0 = this0;
        }

    @Override
    public final void run()
        {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
