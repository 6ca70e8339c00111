// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.os.Bundle;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import thirdparty.play.services.gms.internal.billing.EmptyLists;

/** Asks the service for the owned purchases of a type; answers on the main thread. */
public class QueryPurchasesTask implements Callable<Void> {
    private final BillingConnection connection;
    private final String type;
    private final PurchasesResponseListener listener;

    public QueryPurchasesTask(BillingConnection connection, String type, PurchasesResponseListener listener) {
        this.connection = connection;
        this.type = type;
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Void call() {
        Consumer<BillingResult> fail = r -> listener.onQueryPurchasesResponse(r, EmptyLists.EMPTY);
        connection.answer(() -> {
            // Play's library loops over pages, passing back each INAPP_CONTINUATION_TOKEN the
            // answer holds; this stub makes one call with a null token, so only the first page is
            // read.
            Bundle answer = connection.service.getPurchases(3, connection.context.getPackageName(), type, null);
            BillingResult r = BillingResults.of(answer);
            if (r.a != 0) return () -> fail.accept(r);
            List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null || data.size() != signatures.size()) {
                return () -> fail.accept(BillingResults.ERROR);
            }
            List<Purchase> purchases = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) purchases.add(new Purchase(data.get(i), signatures.get(i)));
            return () -> listener.onQueryPurchasesResponse(BillingResults.OK, purchases);
        }, fail);
        return null;
    }
}
