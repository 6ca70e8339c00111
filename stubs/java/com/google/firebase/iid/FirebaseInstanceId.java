// Stand-in for Firebase instance ids: no push server can be reached, so it issues and keeps the
// push token itself.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.pm.PackageManager;

import c.b.b.c.a0;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /** The app's metadata: b() is its version code. */
    public final Metadata f = new Metadata();
    private a0 entry = null;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The stored token entry, or null when none was issued. */
    public synchronized a0 g() {
        return entry;
    }

    /** Asks for a new token and stores it with the current app version. */
    public synchronized void c() {
        entry = new a0(UUID.randomUUID().toString().replace("-", ""), f.b(), System.currentTimeMillis());
    }

    public static class Metadata {
        public String b() {
            android.app.Application app = ActivityThread.currentApplication();
            try {
                return Integer.toString(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                return "";
            }
        }
    }
}
