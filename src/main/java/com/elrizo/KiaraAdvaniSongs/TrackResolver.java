package com.elrizo.KiaraAdvaniSongs;

import android.content.Context;

/**
 * The track search under the names that one activity uses.
 */
public class TrackResolver extends TrackSearch {
    public interface Listener extends TrackSearch.Callback {
    }

    public TrackResolver(Context context, AudioCacheService cache) {
        super(context, cache);
    }
}
