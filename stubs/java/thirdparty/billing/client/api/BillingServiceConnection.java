// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Takes the BillingService from the bound binder, learns its features, reports the setup result. */
public class BillingServiceConnection implements ServiceConnection {
    public final Object lock = new Object();
    public SetupFinishedListener setupListener;
    public boolean disconnected;
    private final BillingConnection connection;

    public BillingServiceConnection(BillingConnection connection, SetupFinishedListener setupListener) {
        this.connection = connection;
        this.setupListener = setupListener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Play's library wraps the binder with the AIDL Stub.asInterface, which gives a proxy for
        // a binder in another process; this stub accepts only a local BillingService, so a remote
        // Play Store binder ends as BILLING_UNAVAILABLE.
        if (!(binder.queryLocalInterface(BillingService.DESCRIPTOR) instanceof BillingService service)) {
            connection.context.unbindService(this); // only an in-process service can be used
            finish(0, BillingResults.BILLING_UNAVAILABLE);
            return;
        }
        connection.service = service;
        if (connection.submitTask(() -> checkFeatures(service), 30000L,
                () -> finish(0, BillingResults.SERVICE_TIMEOUT), connection.resultHandler()) == null) {
            finish(0, connection.currentConnectionResult());
        }
    }

    /** The highest API level (15 down to 3) that supports "inapp" decides the features. */
    private Void checkFeatures(BillingService service) {
        BillingConnection c = connection;
        BillingResult result = BillingResults.BILLING_UNAVAILABLE;
        try {
            String pkg = c.context.getPackageName();
            int level = 15;
            while (level >= 3 && service.isBillingSupported(level, pkg, "inapp") != 0) level--;
            if (level >= 3) {
                c.subscriptionsSupported = service.isBillingSupported(level, pkg, "subs") == 0;
                c.extraParamsSupported = level >= 6;
                c.apiVersion9Supported = c.multiItemPurchasesSupported = level >= 9;
                c.offerIdTokenSupported = level >= 12;
                c.skuPackageNameSupported = level >= 15;
                result = BillingResults.OK;
            }
        } catch (Exception e) {
            result = BillingResults.SERVICE_DISCONNECTED;
        }
        finish(result.a == 0 ? 2 : 0, result);
        return null;
    }

    /** On the main thread, like dispose: sets the state and reports, unless the client was closed. */
    private void finish(int state, BillingResult result) {
        connection.mainHandler.post(() -> {
            synchronized (lock) {
                if (disconnected) return;
                connection.connectionState = state;
            }
            setupListener.onSetupFinished(result);
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (lock) {
            connection.service = null;
            if (!disconnected) connection.connectionState = 0;
        }
    }
}
