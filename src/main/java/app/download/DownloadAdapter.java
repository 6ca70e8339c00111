package app.download;

import app.download.base.DownloadBaseHelper;

/**
 * Adds nothing to its parent helper.
 */
public class DownloadAdapter extends DownloadBaseHelper {
}
