// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import com.android.billingclient.api.SkuDetails;
import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
}
