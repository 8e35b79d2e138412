/*
 * A one-shot AsyncTask: execute(path) deletes that single file on the executor and passes
 * File.delete's result to the callback.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread, then tells the callback on the main
 * thread whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDone(boolean ok);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. delete returns false when the file is already gone or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onDone(ok);
    }
}
