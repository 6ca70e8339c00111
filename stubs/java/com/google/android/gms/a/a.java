// Stand-in for the old Google Cloud Messaging client: a(Context) gives the app's one instance.
package com.google.android.gms.a;

import android.content.Context;

public class a {
    private static a instance;

    public final Context context;

    private a(Context context) {
        this.context = context;
    }

    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a(context.getApplicationContext());
        }
        return instance;
    }
}
