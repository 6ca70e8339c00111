// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import com.android.billingclient.api.Purchase;
import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
