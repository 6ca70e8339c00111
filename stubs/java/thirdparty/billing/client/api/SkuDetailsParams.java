// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

import java.util.List;

public class SkuDetailsParams {
    public String a;       // SKU type
    public List<String> b; // SKU ids
}
