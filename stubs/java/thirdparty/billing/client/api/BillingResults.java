// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.os.Bundle;
import thirdparty.play.services.gms.internal.billing.Logger;

public final class BillingResults {
    public static final BillingResult OK = of(0, ""),
            BILLING_UNAVAILABLE = of(3, "Billing unavailable."),
            ALREADY_CONNECTING = of(5, "Already connecting."),
            INVALID_SKU_TYPE = of(5, "SKU type can't be empty."),
            ERROR = of(6, "Internal error."),
            SERVICE_DISCONNECTED = of(-1, "Service disconnected."),
            SUBSCRIPTIONS_NOT_SUPPORTED = of(-2, "Subscriptions not supported."),
            EXTRA_PARAMS_NOT_SUPPORTED = of(-2, "Extra params not supported."),
            MULTI_ITEM_NOT_SUPPORTED = of(-2, "Multi-item purchases not supported."),
            OFFER_TOKEN_NOT_SUPPORTED = of(-2, "Offer id token not supported."),
            SERVICE_TIMEOUT = of(-3, "Service timeout.");

    public static BillingResult of(int code, String message) {
        BillingResult result = new BillingResult();
        result.a = code;
        result.b = message;
        return result;
    }

    static BillingResult of(Bundle bundle) {
        return of(Logger.getResponseCode(bundle, "BillingClient"), Logger.getDebugMessage(bundle, "BillingClient"));
    }
}
