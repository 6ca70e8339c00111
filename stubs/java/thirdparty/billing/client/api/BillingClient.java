// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import c.a.a.a.ConsumeParams;
import c.a.a.a.ConsumeResponseListener;

/**
 * Play's BillingClient also declares startConnection and launchBillingFlow.
 */
public abstract class BillingClient {
    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    /** Consume. */
    public abstract void a(ConsumeParams params, ConsumeResponseListener listener);
}
