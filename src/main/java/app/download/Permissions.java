/*
 * Holds a one-element array naming Android's external storage write permission.
 */
package app.download;

public final class Permissions {
    public static final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
}
