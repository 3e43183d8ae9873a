/*
 * Handles one save per request on the worker thread: it looks up the map AudioCacheService holds
 * under the file name, writes it, and answers SAVED, CANCELLED or ERROR with the request's extras
 * attached.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that cache file.
 */
public class AudioCacheSaver extends AudioCacheTask {
    static final String BROADCAST_SAVED = "com.elrizo.KiaraAdvaniSongs.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR covers both a name with no registered map and a failed write.
        String answer = BROADCAST_ERROR;
        // Cancellation is checked only before writing, so a destroy that comes during the write
        // still ends in SAVED.
        if (cancelled) {
            answer = BROADCAST_CANCELLED;
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                answer = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(reply(intent, answer));
    }
}
