package com.elrizo.KiaraAdvaniSongs;

/**
 * Listener for the result of a track search.
 */
final class TrackSearchListener implements TrackSearch.Callback {

	final private Audioplayer_1587160949_07757a9aa7 owner;

	final private AudioItem item;

	TrackSearchListener(final Audioplayer_1587160949_07757a9aa7 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final TrackResult result) {
		// Passes the result to the owner together with the item this search was started for.
		Audioplayer_1587160949_07757a9aa7.handleTrackResult(owner, item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int status) {

		// Only these status codes keep the error message
		if (status == -3 || status == -1) {
			// Any other status leaves searchError unchanged.
			owner.searchError = errorMessage;
		}
	}
}
