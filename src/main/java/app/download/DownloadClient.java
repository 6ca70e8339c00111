/*
 * Receives downloader service callbacks and turns them into public status fields that other code
 * can poll: active, state, stage, reason and progressPercent. onServiceConnected wraps the service
 * messenger in a MessengerConnection and registers the helper's messenger with it, so helper must
 * be set before then, and stub stays null until it runs. onDownloadStateChanged maps each state
 * code to those fields and stops the download for some codes. stopDownload aborts through the
 * stub, then, when an activity is set, disconnects the helper, stops the service and clears all
 * notifications.
 */
package app.download;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import app.downloader.DownloadController;
import app.downloader.DownloadStateListener;
import app.downloader.MessengerConnection;
import app.downloader.ServiceStub;

import jp.co.brivonor.groovecoasterzero.CustomDownloaderService;

public class DownloadClient implements DownloadStateListener {
    public DownloadController helper = null;
    public ServiceStub stub = null;
    public int state = 0;
    public int stage = 0;
    public int reason = 0;
    public boolean active = true;
    public float progressPercent = 0.0f;
    public Activity activity = null;

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Updates only when both counts are positive, so a zero total never divides; for example,
        // 30 of 120 bytes gives 25.0.
        if (progress.mOverallProgress > 0 && progress.mOverallTotal > 0) {
            long total = progress.mOverallTotal;
            if (total > 0) {
                long done = progress.mOverallProgress;
                if (done > 0) {
                    this.progressPercent = (((float) done) * 100.0f) / ((float) total);
                }
            }
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        ServiceStub service = new MessengerConnection(m);
        this.stub = service;
        service.registerClient(this.helper.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Integer.toString(newState);
        // Codes 6 and 13, 14 and 17, and 18 all stop the download and set state 2 with stage 2,
        // differing only in reason 3, 4 and 2; code 5 sets state 2 with stage 1 and reason 0
        // without stopping.
        switch (newState) {
            case 4:
                this.active = false;
                return;
            case 5:
                this.active = false;
                this.state = 2;
                this.stage = 1;
                this.reason = 0;
                return;
            case 6:
            case 13:
                stopDownload();
                this.active = false;
                this.state = 2;
                this.stage = 2;
                this.reason = 3;
                return;
            // These codes leave every field as it was.
            case 7:
            case 12:
                return;
            case 8:
            // These codes call into stub, so they rely on onServiceConnected having run.
            case 9:
                this.active = false;
                this.stub.setDownloadFlags(1);
                this.stub.continueDownload();
                return;
            case 14:
            case 17:
                stopDownload();
                this.active = false;
                this.state = 2;
                this.stage = 2;
                this.reason = 4;
                return;
            case 18:
                stopDownload();
                this.active = false;
                this.state = 2;
                this.stage = 2;
                this.reason = 2;
                return;
            // Any code not listed marks the download active again.
            default:
                this.active = true;
                return;
        }
    }

    /**
     * Each step is skipped when its field is null; without an activity the helper is not
     * disconnected and the service is not stopped.
     */
    public void stopDownload() {
        ServiceStub serviceStub = this.stub;
        if (serviceStub != null) {
            serviceStub.abortDownload();
        }
        DownloadController dc = this.helper;
        if (dc != null) {
            Activity activity = this.activity;
            if (activity != null) {
                dc.disconnect(activity);
                this.activity.stopService(new Intent(this.activity, CustomDownloaderService.class));
                ((NotificationManager) this.activity.getSystemService("notification")).cancelAll();
            }
        }
    }
}
