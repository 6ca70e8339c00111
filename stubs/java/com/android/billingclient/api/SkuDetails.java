// Stand-in for the Play billing library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final String a; // json
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        a = json;
        b = new JSONObject(json);
    }

    public String getType() { return b.optString("type"); }

    public String getSku() { return b.optString("productId"); }

    /** The SKU's package name, or "". */
    public String c() { return b.optString("packageName"); }

    @Override
    public String toString() { return "SkuDetails: " + a; }
}
