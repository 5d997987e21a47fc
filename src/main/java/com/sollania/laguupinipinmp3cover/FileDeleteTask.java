package com.sollania.laguupinipinmp3cover;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty list of paths reports true.
        boolean success = true;
        for (String path : paths) {
            // A file that is already gone counts as deleted.
            File file = new File(path);
            // The &= operator still tries every remaining path after a failure. Any path still on
            // disk makes the result false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.listener.onResult(success);
    }
}
