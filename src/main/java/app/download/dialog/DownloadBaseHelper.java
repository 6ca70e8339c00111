package app.download.dialog;

/**
 * Holds the request code that a dialog's activity result is matched against.
 */
public class DownloadBaseHelper {
    /**
     * This stays zero until it is set, and the activity result is matched against it.
     */
    public int requestCode = 0;
}
