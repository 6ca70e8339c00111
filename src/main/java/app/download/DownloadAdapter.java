/*
 * An empty subclass of DownloadBaseHelper that declares no members.
 */
package app.download;

import app.download.dialog.DownloadBaseHelper;

public class DownloadAdapter extends DownloadBaseHelper {
}
