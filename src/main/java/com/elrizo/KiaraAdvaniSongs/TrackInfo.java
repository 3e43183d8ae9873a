/*
 * Copies four tags from one blocking MediaMetadataRetriever read into immutable fields.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A missing tag is an empty string.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag.
        return value != null ? value : "";
    }

    /**
     * Reads the tags of the file at the path. It blocks, so it runs off the main thread. A file
     * that cannot be read throws a RuntimeException.
     */
    static TrackInfo read(String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Every tag is copied in the constructor before the finally block releases the
            // retriever, which it does on both the success and the failure path.
            return new TrackInfo(retriever);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // A failing release is only printed, so it neither hides the result nor replaces
                // an exception from setDataSource.
                e.printStackTrace();
            }
        }
    }
}
