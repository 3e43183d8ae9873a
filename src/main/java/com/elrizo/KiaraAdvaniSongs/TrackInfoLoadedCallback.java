package com.elrizo.KiaraAdvaniSongs;

/**
 * Callback that receives track info and shows it in the track
 * info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audioplayer_1587160949_07757a9aa7 owner;

	private final AudioItem item;

	TrackInfoLoadedCallback(final Audioplayer_1587160949_07757a9aa7 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		// Dismiss the loading dialog
		owner.removeDialog(AudioplayerActivity.DIALOG_LOADING);

		// Cleared first so that values from an earlier track do not remain.
		Audioplayer_1587160949_07757a9aa7.clearTrackInfo(owner);

		// Set fields
		owner.trackName = item.name;

		// When info is null, the dialog still shows the name and path, with empty artist, album
		// and genre.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		owner.trackNote = "";
		owner.trackPath = item.path;

		Audioplayer_1587160949_07757a9aa7.updateTrackFields(owner);

		// Mark the info as ready, then show the dialog
		owner.infoReady = true;

		// infoReady is set before the view refresh and before dialog 2 is shown.
		Audioplayer_1587160949_07757a9aa7.refreshTrackView(owner);

		owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
