/*
 * Applies one download result per request on the worker thread and answers with a broadcast
 * carrying the request's extras. A registered map is changed in place, so its status listener
 * hears the change.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks EXTRA_KEY downloaded at EXTRA_PATH in the cache file named by
 * EXTRA_AUDIO_CACHE_FILENAME, in the map registered under that name or else in the file, and saves
 * the file.
 */
public class AudioCacheUpdater extends AudioCacheTask {
    static final String ACTION_SET_DOWNLOADED = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.elrizo.KiaraAdvaniSongs.extra.KEY";
    static final String EXTRA_PATH = "com.elrizo.KiaraAdvaniSongs.extra.PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elrizo.KiaraAdvaniSongs.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no answer is broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String answer = BROADCAST_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing cache file throws FileNotFoundException here, which falls into the
                // IOException catch and answers ERROR.
                cache = AudioCacheMap.load(this, filename);
            }
            // The path and the downloaded flag are set before the status, so a status listener
            // already sees the path when it hears DOWNLOADED.
            cache.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When cancelled, the in-memory change to a registered map remains but nothing is
            // written, and a map loaded here is simply dropped.
            if (cancelled) {
                answer = BROADCAST_CANCELLED;
            } else {
                cache.save(this, filename);
                answer = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(reply(intent, answer));
    }
}
