// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.android.billingclient.api.Purchase;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;

/** Hands PURCHASES_UPDATED broadcasts (from ProxyBillingActivity) to the listener. */
public class PurchaseReceiverState extends BroadcastReceiver {
    public boolean registered;
    public final BroadcastRegistrar owner;
    final PurchasesUpdatedListener listener;

    PurchaseReceiverState(BroadcastRegistrar owner, PurchasesUpdatedListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction())) return;
        BillingResult result = BillingResults.of(intent.getExtras());
        List<Purchase> purchases = null;
        // Play's receiver also reads the INAPP_PURCHASE_DATA_LIST multi-purchase extras, but this
        // stub reads only the single INAPP_PURCHASE_DATA entry.
        String json = intent.getStringExtra("INAPP_PURCHASE_DATA");
        try {
            if (json != null) purchases = Collections.singletonList(new Purchase(json, intent.getStringExtra("INAPP_DATA_SIGNATURE")));
        } catch (JSONException e) {
            result = BillingResults.ERROR;
        }
        listener.onPurchasesUpdated(result, purchases);
    }
}
