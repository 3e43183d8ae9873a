/*
 * Static helpers: a mount check for external storage and a reader that decodes a whole stream as
 * UTF-8.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Storage checks and reading of the app's text files.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        // Read-only mounts report a different state, so they count as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static String readText(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Decoding happens once at the end, so a multi-byte character split across two 8192-byte
        // reads still decodes. The stream is left open for the caller to close.
        return out.toString("UTF-8");
    }
}
