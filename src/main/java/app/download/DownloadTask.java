/*
 * Common base for the download AsyncTasks: listener receives lifecycle callbacks, status tracks
 * the task's phase, and the abstract getters expose data, progress and failure flags.
 */
package app.download;

import android.os.AsyncTask;

public abstract class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    public DownloadListener listener = null;
    public AsyncTask.Status status = AsyncTask.Status.PENDING;

    public interface DownloadListener {
        void onCancel();

        void onFinish(Boolean result);

        void onProgress(Void... values);

        void onStart();
    }

    public abstract byte[] getData();

    public abstract int getProgress();

    public abstract boolean isFailed();

    public abstract boolean isStorageError();
}
