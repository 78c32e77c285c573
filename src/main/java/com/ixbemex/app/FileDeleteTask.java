/*
 * Runs file deletions on an AsyncTask background thread and hands one combined result to an
 * optional callback on the main thread.
 */
package com.ixbemex.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. A path that is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The &= keeps false once any path fails, and the exists check short-circuits so
            // delete is tried only on files that are present.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
