// Stand-in for the expansion-file (obb) helpers of the Play downloader library.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    /** The expansion file's name, e.g. main.76.com.example.obb. */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** The full path of an expansion file under the app's obb dir, Android/obb/PACKAGE. */
    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName()
            + File.separator + fileName;
    }
}
