// Stand-in for the Play billing library.
package thirdparty.play.services.gms.internal.billing;

import android.os.Bundle;
import android.util.Log;

public final class Logger {
    public static void info(String tag, String msg) { Log.i(tag, msg); }

    public static void warn(String tag, String msg) { Log.w(tag, msg); }

    /** "RESPONSE_CODE" (Integer or Long); 6 (ERROR) when the bundle or the code is missing. */
    @SuppressWarnings("deprecation")
    public static int getResponseCode(Bundle bundle, String tag) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code instanceof Integer || code instanceof Long) return ((Number) code).intValue();
        warn(tag, "Missing or unexpected response code: " + code);
        // Unlike the billing library, which assumes 0, a missing code gives 6.
        return 6;
    }

    public static String getDebugMessage(Bundle bundle, String tag) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }
}
