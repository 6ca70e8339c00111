/*
 * Starts playback of a downloaded audition preview: when its download task reports a successful
 * finish, it hands the stored id and file to the shop web view helper. Start, progress and cancel
 * do nothing.
 */
package app.download;

import java.io.File;

import jp.co.brivonor.groovecoasterzero.WebViewWithIAP;

/**
 * Plays an audition preview once its download has finished.
 */
public class AuditionListener implements DownloadTask.DownloadListener {
    public final WebViewWithIAP iap;
    public final int id;
    public final File file;

    public AuditionListener(WebViewWithIAP iap, int id, File file) {
        this.iap = iap;
        this.id = id;
        this.file = file;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish(Boolean result) {
        if (result) {
            iap.playAudition(id, file);
        }
    }

    @Override
    public void onProgress(Void... values) {
    }

    @Override
    public void onStart() {
    }
}
