// Stand-in for the Firebase push message: its data bundle and its notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    public Bundle b;
    /** The notification part; null until parsed. */
    public a_2 c_4;

    public RemoteMessage(Bundle bundle) {
        this.b = bundle;
    }

    /** The notification part: a is its body text. */
    public static class a_2 {
        public final String a;

        public a_2(Bundle bundle, Object unused) {
            this.a = bundle.getString("gcm.n.body");
        }
    }
}
