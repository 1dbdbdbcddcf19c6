package com.pelridex.marinafmtamil;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background, then calls the callback on the main thread with the result.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is absent or can't be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback must not be null.
        callback.onDeleted(success);
    }
}
