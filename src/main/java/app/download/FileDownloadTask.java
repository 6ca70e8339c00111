/*
 * Downloads each URL in urls to the matching file in files on an AsyncTask worker thread, and can
 * resume a partial file with an HTTP range request. doInBackground calls open, which sets up the
 * input and output streams and totalBytes, then copies in chunks of up to 5120 bytes, counting
 * bytesRead, and close finishes each file. getProgress folds fileIndex, bytesRead and totalBytes
 * into one overall percentage. On an IOException the task marks itself failed, deletes the partial
 * file unless resuming, and cancels itself; the lifecycle overrides keep status in step and
 * forward events to the listener.
 */
package app.download;

import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends DownloadTask {
    public byte[] buffer = new byte[5120];
    /**
     * Expected length of the current file; it can be -1 when the server sends no length.
     */
    public long totalBytes = 0;
    /**
     * Index of the file in progress; each earlier file counts as 100 percent in getProgress.
     */
    public long fileIndex = 0;
    public long bytesRead = 0;
    public InputStream input = null;
    public FileOutputStream output = null;
    public boolean failed = false;
    public boolean storageError = false;
    /**
     * When true, an existing file is continued instead of replaced, and partial files are kept on
     * failure or cancel.
     */
    public boolean resume = false;
    /**
     * Set at the end of open, so it names the last file whose streams were opened.
     */
    public File file = null;
    /**
     * urls and files are parallel arrays; the constructor fills their single slot.
     */
    public String[] urls = new String[1];
    public File[] files = new File[1];

    public FileDownloadTask(String url, File file, boolean resume) {
        this.urls[0] = url;
        this.files[0] = file;
        this.resume = resume;
    }

    @Override // app.download.DownloadTask
    public int getProgress() {
        long percentage = 0;
        // bytesRead at or above totalBytes counts as done, which also covers a total of 0 or -1,
        // as at the very start.
        if (this.bytesRead >= this.totalBytes) {
            percentage = 100;
        } else if (this.totalBytes > 0 && this.bytesRead > 0) {
            percentage = (this.bytesRead * 100) / this.totalBytes;
        }
        // Example with two files: the second file (fileIndex 1) half done gives (50 + 100) / 2 =
        // 75; the clamp keeps the result within 0 to 100.
        long progress = (percentage + (this.fileIndex * 100)) / this.urls.length;
        if (progress > 100) {
            return 100;
        }
        if (progress < 0) {
            return 0;
        }
        return (int) progress;
    }

    @Override // app.download.DownloadTask
    public byte[] getData() {
        return null;
    }

    @Override // app.download.DownloadTask
    public boolean isFailed() {
        return this.failed;
    }

    @Override // app.download.DownloadTask
    public boolean isStorageError() {
        return this.storageError;
    }

    @Override // android.os.AsyncTask
    public void onPreExecute() {
        this.failed = false;
        this.storageError = false;
        this.status = Status.RUNNING;
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    @Override // android.os.AsyncTask
    public Boolean doInBackground(Void... params) {
        // A task cancelled before its work starts returns at once.
        if (isCancelled()) {
            return false;
        }
        for (int i = 0; i < this.urls.length; i++) {
            try {
                this.fileIndex = i;
                // Counters are reset before open, since a resumed open adds the existing length to
                // both.
                this.bytesRead = 0L;
                this.totalBytes = 0L;
                open(this.urls[i], this.files[i]);
                while (true) {
                    int bytes = this.input.read(this.buffer);
                    if (bytes != -1) {
                        this.output.write(this.buffer, 0, bytes);
                        this.bytesRead += bytes;
                        // Cancel is checked after each chunk; close(true) deletes the partial file
                        // unless resuming.
                        if (isCancelled()) {
                            close(true);
                            return false;
                        }
                    } else {
                        close(false);
                        break;
                    }
                }
            } catch (IOException e) {
                // Streams still open from open() or the read loop are closed first.
                try {
                    if (this.output != null) {
                        this.output.close();
                    }
                    if (this.input != null) {
                        this.input.close();
                    }
                } catch (IOException e2) {
                }
                if (this.file != null && !this.resume) {
                    this.file.delete();
                }
                this.failed = true;
                // cancel(true) marks the task cancelled, so AsyncTask calls onCancelled instead of
                // onPostExecute.
                cancel(true);
                return false;
            }
        }
        try {
            // Waits one second after the last file before reporting success.
            Thread.sleep(1000L);
        } catch (Exception e2) {
        }
        return true;
    }

    @Override // android.os.AsyncTask
    public void onProgressUpdate(Void... values) {
        if (this.listener != null) {
            this.listener.onProgress(new Void[0]);
        }
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Boolean result) {
        this.status = Status.FINISHED;
        if (this.listener != null) {
            this.listener.onFinish(result);
        }
    }

    public final void open(String url, File file) throws IOException {
        File directory = file.getParentFile();
        // Missing parent directories are created first, so file must have a parent path.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        if (this.resume && file.exists()) {
            // The existing local length is where the range request starts.
            long start = file.length();
            HttpURLConnection cs = (HttpURLConnection) new URL(url).openConnection();
            cs.setReadTimeout(60000);
            cs.setConnectTimeout(30000);
            cs.setRequestMethod("HEAD");
            cs.connect();
            // A HEAD request gives the full remote length; a local file as long as that or longer
            // leaves no range to ask for, so it is restarted from zero.
            long end = cs.getContentLength();
            if (end <= start) {
                file.delete();
                start = 0;
            }
            cs.getInputStream().close();
            this.totalBytes = cs.getContentLength();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setReadTimeout(60000);
            c.setConnectTimeout(30000);
            c.setRequestMethod("GET");
            // Example: a local file of 4000 bytes and a remote length of 10000 give
            // bytes=4000-10000.
            c.setRequestProperty("Range", String.format("bytes=%d-%d", start, end));
            c.connect();
            this.input = c.getInputStream();
            // A server that ignores the range sends the whole file, which then replaces the local one.
            if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                start = 0;
            }
            // Here totalBytes is the length of the requested range only; the local size is added
            // to it and to bytesRead below.
            this.totalBytes = c.getContentLength();
            String dirname = file.getParent();
            StatFs stat = new StatFs(dirname);
            // Free space is block size times available blocks, computed as a long so the product
            // cannot overflow an int.
            if (this.totalBytes > (long) stat.getBlockSize() * stat.getAvailableBlocks()) {
                this.storageError = true;
                throw new IOException("storage error.");
            }
            // Appends when the bytes already on disk are kept.
            this.output = new FileOutputStream(file, start > 0);
            // Example: 4000 bytes on disk and a 6000-byte partial response give bytesRead 4000 and
            // totalBytes 10000 before copying starts.
            this.bytesRead += start;
            this.totalBytes += start;
        } else {
            // Without resume, or with no file yet, the whole file is fetched and any existing file
            // is overwritten.
            URLConnection c = new URL(url).openConnection();
            c.setReadTimeout(60000);
            c.setConnectTimeout(30000);
            this.input = c.getInputStream();
            this.totalBytes = c.getContentLength();
            String dirname = file.getParent();
            StatFs stat = new StatFs(dirname);
            if (this.totalBytes > (long) stat.getBlockSize() * stat.getAvailableBlocks()) {
                this.storageError = true;
                throw new IOException("storage error.");
            }
            this.output = new FileOutputStream(file);
        }
        this.file = file;
    }

    @Override // android.os.AsyncTask
    public void onCancelled() {
        // A cancelled task is also marked FINISHED.
        this.status = Status.FINISHED;
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public final void close(boolean cancel) throws IOException {
        // Output is flushed and closed before input; with cancel true and no resume the partial
        // file is removed.
        this.output.flush();
        this.output.close();
        this.input.close();
        if (cancel && !this.resume && this.file != null) {
            this.file.delete();
        }
    }
}
