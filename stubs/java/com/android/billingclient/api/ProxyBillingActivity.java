// Stand-in for the Play billing library.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

/** Runs the Play Store's buy intent and broadcasts its result as PURCHASES_UPDATED. */
public class ProxyBillingActivity extends Activity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // recreated: the flow is already running
        PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        if (buyIntent == null) {
            finish();
            return;
        }
        try {
            startIntentSenderForResult(buyIntent.getIntentSender(), 100, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            finishWith(new Intent().putExtra("RESPONSE_CODE", 6));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without data, a cancelled flow is USER_CANCELED (1), anything else ERROR (6).
        if (requestCode == 100) {
            finishWith(data != null ? data : new Intent().putExtra("RESPONSE_CODE", resultCode == RESULT_CANCELED ? 1 : 6));
        }
    }

    /** Broadcasts the result's extras (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE). */
    private void finishWith(Intent data) {
        sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(getPackageName()).putExtras(data));
        finish();
    }
}
