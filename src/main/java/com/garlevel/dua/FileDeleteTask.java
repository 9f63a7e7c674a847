/*
 * Only paths[0] is used, and File.delete's false for a missing or undeletable file reaches the
 * callback unchanged.
 */
package com.garlevel.dua;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute in the background and reports on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground returns.
        callback.onResult(success);
    }
}
