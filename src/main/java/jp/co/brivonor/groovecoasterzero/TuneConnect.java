/*
 * Runs one download task at a time and reports its outcome to native code through
 * onConnectionResult. Each request method first calls connectionClose(false), which cancels the
 * current task and detaches its listener, then clears resultReported, creates an HttpDownloadTask
 * or FileDownloadTask with a listener and executes it. The listener sets resultReported before it
 * reports, and connectionWait uses that flag so a result is reported once. The status codes are -2
 * storage error, -1 failed, 3 cancelled, 1 running, 2 finished and 0 none.
 */
package jp.co.brivonor.groovecoasterzero;

import android.os.AsyncTask;

import app.download.DownloadTask;
import app.download.FileDownloadTask;
import app.download.HttpDownloadTask;

import java.io.File;

public class TuneConnect {
	public DownloadTask connectionTask = null;
	/**
	 * Cleared when a request starts and set just before a result is reported; connectionWait
	 * reports 1 only while it is still false.
	 */
	public boolean resultReported = false;

	/**
	 * The listener does nothing and resultReported is not cleared, so this request reports
	 * nothing.
	 */
	public void connectionDUMMY(String url) {
		connectionClose(false);
		connectionTask = new HttpDownloadTask(url);
		connectionTask.listener = new DownloadTask.DownloadListener(){
			@Override
			public void onStart() {
			}

			@Override
			public void onFinish(Boolean result) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onProgress(Void... values) {
			}
		};
		connectionTask.execute();
	}
	
	public void connectionDownload(String url, String path, String file_path) {
		connectionClose(false);
		
		// The task writes to source; on finish the file is moved to target.
		final File source = new File(path);
		final File target = new File(file_path);		
		
		resultReported = false;
		connectionTask = new FileDownloadTask(url, source, false);
		connectionTask.listener = new DownloadTask.DownloadListener(){
			@Override
			public void onStart() {
			}

			@Override
			public void onFinish(Boolean result) {
				//ファイルダウンロードは次へ進むタイミングで
				if (source.exists()) {
					// The move happens whenever source exists, even after a failure. Any existing
					// target is deleted and missing parent folders are created before the rename.
					if (target.exists()) {
						target.delete();
					}
					
					File parent = target.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					
					source.renameTo(target);
				}

				// Reported once the file is in place, so native code can read it.
				resultReported = true;
				//ファイル正常保存済み
				if (result) {
					// After a normal finish the status is usually 2; a storage error or failure
					// reported by the task gives -2 or -1 instead.
					int status = connectionGetStatus();
					onConnectionResult(status);
				} else {
					onConnectionResult(-1);
				}
			}

			@Override
			public void onCancel() {
				int status = connectionGetStatus();
				// Only a storage error keeps its own code; any other cancel is reported as -1, for
				// example 3 becomes -1.
				if (status != -2) {
					status = -1;
				}
				resultReported = true;
				onConnectionResult(status);
			}

			@Override
			public void onProgress(Void... values) {
			}
		};
		connectionTask.execute();
	}

	public void connectionGET(String url) {
		connectionClose(false);
		resultReported = false;
		connectionTask = new HttpDownloadTask(url);
		connectionTask.listener = new DownloadTask.DownloadListener(){
			@Override
			public void onStart() {
			}

			@Override
			public void onFinish(Boolean result) {
				resultReported = true;
				if (result) {
					int status = connectionGetStatus();
					onConnectionResult(status);
				} else {
					onConnectionResult(-1);
				}
			}

			// A cancelled GET or POST reports nothing here; connectionWait reports 1 in that case
			// if it is called.
			@Override
			public void onCancel() {
			}

			@Override
			public void onProgress(Void... values) {
			}
		};
		connectionTask.execute();
	}
	
	public void connectionPOST(String url, String url_post, String key) {
		connectionClose(false);
		resultReported = false;
		connectionTask = new HttpDownloadTask(url, url_post);
		connectionTask.listener = new DownloadTask.DownloadListener(){
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFinish(Boolean result) {
				resultReported = true;
				if (result) {
					int status = connectionGetStatus();
					onConnectionResult(status);
				} else {
					onConnectionResult(-1);
				}
			}
			
			@Override
			public void onCancel() {
			}
			
			@Override
			public void onProgress(Void... values) {
			}
		};
		connectionTask.execute();
	}

	public void connectionWait() {
		try {
			connectionTask.status.toString();
			connectionTask.getStatus().toString();
			// Checks every 1000 ms on the calling thread while the task runs, so the caller is
			// blocked until it stops.
			while (connectionTask.status == AsyncTask.Status.RUNNING) {
				Thread.sleep(1000);
			}
			connectionTask.status.toString();
			connectionTask.getStatus().toString();
		}catch (Throwable e) {
			e.printStackTrace();
		}
		if (resultReported == false) {
			resultReported = true;
			onConnectionResult(1);
		}
	}

    public native static void onConnectionResult(int result);
	
	public void connectionCancel() {
		// Only a running task is cancelled; cancel(true) also lets its thread be interrupted.
		if (connectionTask != null && connectionTask.getStatus() == AsyncTask.Status.RUNNING) {
			connectionTask.cancel(true);
		}
	}

	public void connectionClose(boolean wait) {
		if (connectionTask != null) {
			if (wait) {
				connectionWait();
			} else {
				connectionCancel();
				// A task cancelled here reports nothing later, so its result is not taken for
				// the next request's.
				connectionTask.listener = null;
			}
		}
		// The task reference is always dropped.
		connectionTask = null;
	}

	public int connectionGetProgress() {
		if (connectionTask == null) {
			// With no task, progress is reported as 100.
			return 100;
		} else {
			return connectionTask.getProgress();
		}
	}

	public byte[] connectionGetResultToByteArray() {
		if (connectionTask == null) {
			return null;
		} else {
			return connectionTask.getData();
		}
	}

	public int connectionGetStatus() {
		if (connectionTask == null) {
			return 0;
		} else {
			// The order matters: a task that shows both a storage error and a failure reports -2.
			if (connectionTask.isStorageError()) {
				return -2;
			} else if (connectionTask.isFailed()) {
				return -1;
			} else if (connectionTask.isCancelled()) {
				return 3;
			} else if (connectionTask.status == AsyncTask.Status.RUNNING) {
				return 1;
			} else if (connectionTask.status == AsyncTask.Status.FINISHED) {
				return 2;
			} else {
				return 0;
			}
		}
	}
}
