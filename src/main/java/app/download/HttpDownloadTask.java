/*
 * Fetches one URL into memory on an AsyncTask worker, using POST with a UTF-8 string body when
 * postBody is set and GET otherwise. doInBackground runs under the task's own lock, reads an OK
 * response in 1 MB chunks into data, updates progress when the length is known, and returns true
 * only when the whole body was read. Exceptions from the client or request set failed; a cancel
 * during the read stops it and leaves data null without setting failed. The lifecycle overrides
 * forward start, progress, cancel and finish to the listener.
 */
package app.download;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloadTask extends DownloadTask {
    public String url = null;
    public String postBody = null;
    public byte[] data = null;
    /**
     * Percentage of the body read, from 0 to 100, written by the worker thread.
     */
    public int progress = 0;
    /**
     * Set by client, request or shutdown exceptions; a non-OK status or a cancelled read leaves it
     * false.
     */
    public boolean failed = false;

    /**
     * Builds a GET task, since postBody stays null.
     */
    public HttpDownloadTask(String url) {
        this.failed = false;
        this.url = url;
    }

    /**
     * A non-null postBody selects POST.
     */
    public HttpDownloadTask(String url, String postBody) {
        this.url = url;
        this.postBody = postBody;
    }

    @Override // app.download.DownloadTask
    public int getProgress() {
        return this.progress;
    }

    @Override // app.download.DownloadTask
    public byte[] getData() {
        return this.data;
    }

    @Override // app.download.DownloadTask
    public boolean isFailed() {
        return this.failed;
    }

    @Override // app.download.DownloadTask
    public boolean isStorageError() {
        return false;
    }

    @Override // android.os.AsyncTask
    public void onPreExecute() {
        this.status = AsyncTask.Status.RUNNING;
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    @Override // android.os.AsyncTask
    public Boolean doInBackground(Void... params) {
        // The lock is held for the whole request, so other code synchronizing on this task waits
        // until the download ends.
        synchronized (this) {
            // Cleared first so a failed or cancelled run leaves data null.
            this.data = null;
            if (isCancelled()) {
                return false;
            }
            boolean result = false;
            try {
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpUriRequest request = this.postBody != null ? new HttpPost(this.url) : new HttpGet(this.url);
                    if (this.postBody != null) {
                        ((HttpPost) request).setEntity(new StringEntity(this.postBody, "UTF-8"));
                    }
                    HttpResponse response = client.execute(request);
                    // Any status other than OK leaves result false without setting failed.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1048576];
                        InputStream input = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                        // Content length is -1 when unknown; progress then stays 0.
                        long size = response.getEntity().getContentLength();
                        long done = 0;
                        try {
                            try {
                                while (true) {
                                    int count = input.read(buffer);
                                    if (count < 0) {
                                        break;
                                    } else if (isCancelled()) {
                                        throw new RuntimeException("cancelled.");
                                    } else {
                                        output.write(buffer, 0, count);
                                        done += count;
                                        // Example: 250000 of 1000000 bytes gives 25.
                                        if (size > 0) {
                                            this.progress = (int) ((100 * done) / size);
                                        }
                                    }
                                }
                                // data is set only once the stream reaches its end.
                                this.data = output.toByteArray();
                                result = true;
                            } catch (Exception e) {
                            }
                        } catch (Throwable th) {
                            output.close();
                            input.close();
                            reader.close();
                            throw th;
                        }
                        output.close();
                        input.close();
                        reader.close();
                    }
                } catch (Exception e2) {
                    this.failed = true;
                }
                try {
                    // The connection manager is shut down after the request even when it threw an
                    // Exception, and a failure here also sets failed.
                    client.getConnectionManager().shutdown();
                } catch (Exception e3) {
                    this.failed = true;
                }
            } catch (Exception e5) {
                this.failed = true;
            }
            // status is set here on the worker, because onPostExecute does not set it.
            this.status = AsyncTask.Status.FINISHED;
            return result;
        }
    }

    @Override // android.os.AsyncTask
    public void onProgressUpdate(Void... values) {
        if (this.listener != null) {
            this.listener.onProgress(new Void[0]);
        }
    }

    @Override // android.os.AsyncTask
    public void onCancelled() {
        // A task cancelled before it ran never reaches doInBackground's FINISHED.
        this.status = AsyncTask.Status.FINISHED;
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Boolean result) {
        // A false result also covers a non-OK status, which isFailed does not report.
        if (this.listener != null) {
            this.listener.onFinish(result);
        }
    }
}
