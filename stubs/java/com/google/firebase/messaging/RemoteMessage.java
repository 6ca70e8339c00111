// Stand-in for the Firebase push message: its data bundle and its notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    public Bundle bundle;
    /** The notification part; null until parsed. */
    public Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The notification part: its body text. */
    public static class Notification {
        public final String body;

        public Notification(Bundle bundle, Object unused) {
            this.body = bundle.getString("gcm.n.body");
        }
    }
}
