/*
 * Deletes one file off the main thread and hands the result of File.delete() to the callback on
 * the main thread.
 */
package com.mivorio.dev695794.app748930;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells whether it went. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
