// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.content.Context;

/** Holds the PURCHASES_UPDATED receiver and the context it is registered on. */
public class BroadcastRegistrar {
    public final PurchaseReceiverState receiver;
    public final Context context;

    BroadcastRegistrar(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.receiver = new PurchaseReceiverState(this, listener);
    }

    public void unregister() {
        if (receiver.registered) context.unregisterReceiver(receiver);
        receiver.registered = false;
    }
}
