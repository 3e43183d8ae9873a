/*
 * TrackSearch.find always builds one, with a null file after any reported error.
 */
package com.elrizo.KiaraAdvaniSongs;

import java.io.File;

/**
 * The result of a track lookup: the track's audio file, or null when there is none.
 */
public final class TrackResult {
    public final File file;

    public TrackResult(File file) {
        this.file = file;
    }
}
