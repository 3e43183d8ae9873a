/*
 * Deletes run on AsyncTask's background thread, and onPostExecute gives the listener one combined
 * result.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onComplete(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps deleting after a failure. With three paths where the second is missing, all
            // three are tried and the result is false. No paths gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onComplete(deleted);
    }
}
