package app.download.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the dialog that the request was shown for closes the activity.
 */
public class CancelListener implements DialogInterface.OnCancelListener {
    public final DownloadBaseHelper request;
    public final Activity activity;

    public CancelListener(DownloadBaseHelper request, Activity activity) {
        this.request = request;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any cancel of the dialog finishes the whole activity, not only the dialog.
        activity.finish();
    }
}
