package com.elrizo.KiaraAdvaniSongs;

import android.content.Context;

/**
 * The track search for a listener that takes its reports in onStatus.
 */
public class TrackLookup extends TrackSearch {
    public interface Listener {
        void onResult(TrackResult result);

        void onStatus(String message, int status);
    }

    public TrackLookup(Context context, AudioCacheService cache) {
        super(context, cache);
    }

    public void find(AudioItem item, final Listener listener) {
        find(item, new TrackSearch.Callback() {
            @Override
            public void onResult(TrackResult result) {
                listener.onResult(result);
            }

            @Override
            public void onError(String errorMessage, int status) {
                listener.onStatus(errorMessage, status);
            }
        });
    }
}
