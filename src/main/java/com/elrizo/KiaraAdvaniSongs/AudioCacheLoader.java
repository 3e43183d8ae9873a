/*
 * Handles each load request on the worker thread: it reads the named cache file into a new map,
 * registers it with AudioCacheService unless the service was destroyed in the meantime, and
 * answers with one of the four broadcasts below, each carrying the request's extras.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME and registers its map with AudioCacheService under
 * that name.
 */
public class AudioCacheLoader extends AudioCacheTask {
    static final String BROADCAST_LOADED = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // CANCELLED stays the answer when the load succeeds after the service was destroyed, and
        // the loaded map is then dropped without being registered.
        String answer = BROADCAST_CANCELLED;
        try {
            final AudioCacheMap cache = AudioCacheMap.load(this, filename);
            if (!cancelled) {
                AudioCacheService.registerCache(filename, cache);
                answer = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            answer = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            answer = BROADCAST_ERROR;
        }
        send(reply(intent, answer));
    }
}
