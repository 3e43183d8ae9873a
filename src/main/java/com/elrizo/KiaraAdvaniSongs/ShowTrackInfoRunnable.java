/*
 * Shows the track info dialog for an item, filling in only its name and path. It dismisses the
 * owner's loading dialog, clears and refreshes the track fields, leaves artist, album, genre and
 * note empty, marks the info as ready and opens the dialog.
 */
package com.elrizo.KiaraAdvaniSongs;

/**
 * Shows the track info dialog with only the track's own name and path.
 */
final class ShowTrackInfoRunnable implements Runnable {

	private final Audioplayer_1587160949_07757a9aa7 owner;

	private final AudioItem item;

	ShowTrackInfoRunnable(final Audioplayer_1587160949_07757a9aa7 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {

		// Dismiss the loading dialog
		owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);

		Audioplayer_1587160949_07757a9aa7.clearTrackInfo(owner);
		Audioplayer_1587160949_07757a9aa7.refreshTrackView(owner);

		owner.trackName = item.name;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackNote = "";
		owner.trackPath = item.path;

		Audioplayer_1587160949_07757a9aa7.updateTrackFields(owner);

		owner.infoReady = true;
		owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
