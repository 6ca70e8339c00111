// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.os.Bundle;
import com.android.billingclient.api.SkuDetails;
import java.util.concurrent.Callable;

/** Gets a buy intent with extraParams (which already carry the flow params), or without when null. */
public class BuyIntentTask implements Callable<Bundle> {
    private final Callable<Bundle> call;

    public BuyIntentTask(BillingConnection c, int apiVersion, SkuDetails sku, String type, BillingFlowParams params,
            Bundle extraParams) {
        String pkg = c.context.getPackageName();
        call = () -> extraParams == null ? c.service.getBuyIntent(apiVersion, pkg, sku.getSku(), type)
                : c.service.getBuyIntentExtraParams(apiVersion, pkg, sku.getSku(), type, extraParams);
    }

    @Override
    public Bundle call() throws Exception { return call.call(); }
}
