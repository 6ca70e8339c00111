// Stand-in for the Play billing library.
package c.a.a.a;

import thirdparty.billing.client.api.BillingResult;

public interface ConsumeResponseListener {
    void a(BillingResult result, String purchaseToken);
}
