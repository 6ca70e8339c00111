// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Play Store's billing service, taken from the bound binder; only tests implement it.
 * Bundles carry "RESPONSE_CODE" (int, 0 OK), maybe "DEBUG_MESSAGE".
 */
public interface BillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** 0 when the type ("inapp", "subs") is supported at that API level. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle: "ITEM_ID_LIST"; answers "DETAILS_LIST" (json strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Answers "BUY_INTENT" (a PendingIntent), as does getBuyIntentExtraParams. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, Bundle extraParams)
            throws RemoteException;

    /** Answers "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"; the token is null. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** 0 when consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
