package app.message;

import android.os.Bundle;

/**
 * Tells a push payload that carries a notification from a data-only one.
 */
public final class NotificationParams {

    public static boolean isNotification(Bundle bundle) {
        // A null bundle counts as data-only. Only the body key decides.
        return bundle != null && bundle.getString("gcm.n.body") != null;
    }
}
