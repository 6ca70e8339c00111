// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import com.android.billingclient.api.SkuDetails;

/** Gets a buy intent at API level 3, without extra params. */
public class PlainBuyIntentTask extends BuyIntentTask {
    public PlainBuyIntentTask(BillingConnection c, SkuDetails sku, String type) {
        super(c, 3, sku, type, null, null);
    }
}
