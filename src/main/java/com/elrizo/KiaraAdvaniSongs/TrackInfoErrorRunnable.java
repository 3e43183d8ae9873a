/*
 * Reports a failed track info lookup: it dismisses the owner's loading dialog and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audioplayer_1587160949_07757a9aa7 owner;

	TrackInfoErrorRunnable(final Audioplayer_1587160949_07757a9aa7 activity) {
		owner = activity;
	}

	@Override
	public final void run() {

		// Dismiss the loading dialog
		owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
