package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told once, on the main thread, when the task has finished.
     */
    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    /**
     * The listener may be null, in which case the result is dropped.
     */
    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    /**
     * Deletes each path in turn, going on after a failure. The result is true when none of the
     * files exists afterwards, so a path whose file was already gone counts as a success; null
     * and empty paths name no file and are skipped.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, or only null and empty ones, the result is true.
        boolean success = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    continue;
                }
                File file = new File(path);
                if (file.exists()) {
                    // The result of delete() is not used; the second exists() check decides, so a
                    // file removed by someone else still counts as gone.
                    file.delete();
                }
                if (file.exists()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            // A null result, as from a cancelled task, counts as failure.
            listener.onDeleteResult(result != null && result);
        }
    }
}
