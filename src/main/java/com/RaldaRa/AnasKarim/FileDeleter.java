/*
 * AudioCacheMap uses this for evicted files. Each instance runs once, through execute(path).
 */
package com.RaldaRa.AnasKarim;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and tells its listener on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false instead of throwing when the file
        // is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread, so the listener runs there too.
        listener.onDeleted(deleted);
    }
}
