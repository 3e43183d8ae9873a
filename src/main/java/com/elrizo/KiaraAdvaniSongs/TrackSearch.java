/*
 * find checks the path, then the cache entry, then the file on disk, and stops at the first
 * failure. It calls back synchronously on the caller's thread.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Context;

import java.io.File;

/**
 * Finds a track's audio file through the audio cache. It reports -1 for a track with no path, -2
 * for a track that is not downloaded and -3 for a downloaded track whose file is gone, and after
 * a report still answers onResult, with no file.
 */
public class TrackSearch {
    public interface Callback {
        void onResult(TrackResult result);

        void onError(String errorMessage, int status);
    }

    private final Context context;
    private final AudioCacheService cache;

    /**
     * @param cache the bound AudioCacheService, or null while it is not bound.
     */
    public TrackSearch(Context context, AudioCacheService cache) {
        this.context = context;
        this.cache = cache;
    }

    public void find(AudioItem item, Callback callback) {
        File file = null;
        // A null path and an empty path are both reported as -1.
        if (item.path == null || item.path.length() == 0) {
            callback.onError(context.getString(R.string.track_no_path, item.title), -1);
        } else if (cache == null || !cache.isDownloaded(item.path)) {
            callback.onError(context.getString(R.string.track_not_downloaded, item.path), -2);
        } else {
            file = new File(cache.getFilePath(item.path));
            if (!file.exists()) {
                callback.onError(context.getString(R.string.track_file_missing, file.getPath()), -3);
                // Cleared so a missing file is not passed on in the result.
                file = null;
            }
        }
        // Single exit: onResult runs exactly once per find, after onError when one was reported.
        callback.onResult(new TrackResult(file));
    }
}
