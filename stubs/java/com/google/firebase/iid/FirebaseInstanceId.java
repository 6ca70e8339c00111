// Stand-in for Firebase instance ids: no push server can be reached, so it issues and keeps the
// push token itself.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.pm.PackageManager;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /** The app's metadata. */
    public final Metadata metadata = new Metadata();
    private TokenEntry entry = null;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The stored token entry, or null when none was issued. */
    public synchronized TokenEntry getTokenEntry() {
        return entry;
    }

    /** Asks for a new token and stores it with the current app version. */
    public synchronized void requestToken() {
        entry = new TokenEntry(UUID.randomUUID().toString().replace("-", ""), metadata.getAppVersionCode(), System.currentTimeMillis());
    }

    public static class Metadata {
        public String getAppVersionCode() {
            android.app.Application app = ActivityThread.currentApplication();
            try {
                return Integer.toString(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                return "";
            }
        }
    }
}
