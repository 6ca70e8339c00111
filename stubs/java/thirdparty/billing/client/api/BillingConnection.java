// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import c.a.a.a.ConsumeParams;
import c.a.a.a.ConsumeResponseListener;
import com.android.billingclient.api.SkuDetails;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Consumer;
import org.json.JSONException;

/** The client: connection state, service calls on a worker pool, answers on the main thread. */
public class BillingConnection extends BillingClient {
    public volatile int connectionState; // 0 disconnected, 1 connecting, 2 connected, 3 closed
    public final BroadcastRegistrar broadcastManager;
    public final Context context;
    public BillingServiceConnection serviceConnection;
    public final String libraryVersion;
    public volatile BillingService service;
    public ExecutorService executor;
    // Set by BillingServiceConnection before the state becomes 2.
    public boolean subscriptionsSupported, extraParamsSupported, multiItemPurchasesSupported,
            apiVersion9Supported, offerIdTokenSupported, skuPackageNameSupported;
    public final boolean pendingPurchasesEnabled;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingConnection(String version, boolean enablePending, Context ctx, PurchasesUpdatedListener listener) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        libraryVersion = version != null ? version : "4.0.0";
        pendingPurchasesEnabled = enablePending;
        broadcastManager = new BroadcastRegistrar(context, listener);
    }

    public boolean isReady() {
        return connectionState == 2 && service != null && serviceConnection != null;
    }

    /** Runs task on the pool; after timeoutMs it is cancelled and onTimeout runs on handler. */
    public <T> Future<T> submitTask(Callable<T> task, long timeoutMs, Runnable onTimeout, Handler handler) {
        try {
            if (executor == null) executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "BillingClient");
                t.setDaemon(true);
                return t;
            });
            Future<T> future = executor.submit(task);
            handler.postDelayed(() -> {
                if (future.cancel(true) && onTimeout != null) onTimeout.run();
            }, timeoutMs);
            return future;
        } catch (Exception e) {
            return null;
        }
    }

    /** The calling thread's looper, else the main one. */
    public Handler resultHandler() {
        return Looper.myLooper() == null ? mainHandler : new Handler(Looper.myLooper());
    }

    /** Why a call could not be run now. */
    public BillingResult currentConnectionResult() {
        return connectionState == 0 || connectionState == 3 ? BillingResults.SERVICE_DISCONNECTED : BillingResults.ERROR;
    }

    /** A purchase-flow result for the PurchasesUpdatedListener, without purchases. */
    public void postBillingResult(BillingResult result) {
        mainHandler.post(() -> broadcastManager.receiver.listener.onPurchasesUpdated(result, null));
    }

    /** On a worker: posts the answer work builds (fail answers errors), unless cancelled. */
    void answer(Callable<Runnable> work, Consumer<BillingResult> fail) {
        Runnable answer;
        try {
            answer = work.call();
        } catch (JSONException e) {
            answer = () -> fail.accept(BillingResults.ERROR);
        } catch (Exception e) {
            answer = () -> fail.accept(BillingResults.SERVICE_DISCONNECTED);
        }
        if (!Thread.currentThread().isInterrupted()) mainHandler.post(answer);
    }

    /** Runs answer() on the pool; fail answers at once when it cannot run. */
    private void callService(Callable<Runnable> work, Consumer<BillingResult> fail) {
        if (!isReady()) {
            fail.accept(BillingResults.SERVICE_DISCONNECTED);
        } else if (submitTask(() -> {
            answer(work, fail);
            return null;
        }, 30000L, () -> fail.accept(BillingResults.SERVICE_TIMEOUT), resultHandler()) == null) {
            fail.accept(currentConnectionResult());
        }
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // Play's library answers an empty SKU type with INVALID_SKU_TYPE before any service call,
        // but this stub does no such check and passes params.a on as given.
        callService(() -> {
            Bundle query = new Bundle();
            // Play's library sends the ids in batches of 20 per getSkuDetails call, but this stub
            // sends the whole list in one call, however long it is.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(params.b));
            query.putString("playBillingLibraryVersion", libraryVersion);
            Bundle answer = service.getSkuDetails(3, context.getPackageName(), params.a, query);
            BillingResult r = BillingResults.of(answer);
            List<String> list = r.a == 0 ? answer.getStringArrayList("DETAILS_LIST") : null;
            if (list == null) return () -> listener.onSkuDetailsResponse(r.a == 0 ? BillingResults.ERROR : r, null);
            List<SkuDetails> details = new ArrayList<>();
            for (String json : list) details.add(new SkuDetails(json));
            return () -> listener.onSkuDetailsResponse(BillingResults.OK, details);
        }, r -> listener.onSkuDetailsResponse(r, null));
    }

    @Override
    public void a(ConsumeParams params, ConsumeResponseListener listener) {
        callService(() -> {
            int code = service.consumePurchase(3, context.getPackageName(), params.a);
            BillingResult r = code == 0 ? BillingResults.OK : BillingResults.of(code, "Consume failed: " + code);
            return () -> listener.a(r, params.a);
        }, r -> listener.a(r, params.a));
    }
}
