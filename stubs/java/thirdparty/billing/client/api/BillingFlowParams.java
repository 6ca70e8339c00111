// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import com.android.billingclient.api.SkuDetails;
import java.util.ArrayList;

public class BillingFlowParams {
    public boolean a;             // SKU carries a package name
    public String b;              // account id
    public String c;              // old SKU purchase token
    public String d;              // obfuscated profile id
    public int e;                 // proration mode
    public ArrayList<SkuDetails> f; // SKUs to buy
    public boolean g;             // vr purchase flow
}
