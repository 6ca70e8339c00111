// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import com.android.billingclient.api.Purchase;
import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
