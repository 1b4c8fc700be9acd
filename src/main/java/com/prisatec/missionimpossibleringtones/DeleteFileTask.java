package com.prisatec.missionimpossibleringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final AsyncTaskResultListener resultListener;

    public DeleteFileTask(AsyncTaskResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        resultListener.onResult(result);
    }

    public interface AsyncTaskResultListener {
        void onResult(boolean result);
    }
}
