// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import thirdparty.play.services.gms.internal.billing.EmptyLists;

/** Answers a purchase query that timed out. */
public class QueryTimeoutTask implements Runnable {
    private final PurchasesResponseListener listener;

    public QueryTimeoutTask(PurchasesResponseListener listener) { this.listener = listener; }

    @Override
    @SuppressWarnings("unchecked")
    public void run() { listener.onQueryPurchasesResponse(BillingResults.SERVICE_TIMEOUT, EmptyLists.EMPTY); }
}
