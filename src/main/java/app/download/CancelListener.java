/*
 * Handles a dialog cancel by dismissing the dialog and then asking the DownloadActivity to cancel
 * its download.
 */
package app.download;

import android.content.DialogInterface;

import jp.co.brivonor.groovecoasterzero.DownloadActivity;

public class CancelListener implements DialogInterface.OnCancelListener {
    public final DownloadActivity activity;

    public CancelListener(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
        // The dialog is dismissed before cancelDownload runs.
        dialog.dismiss();
        DownloadActivity activity = this.activity;
        int state = DownloadActivity.currentState;
        activity.cancelDownload();
    }
}
