// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

public class BillingResult {
    public int a;          // response code, 0 = OK
    public String b = "";  // debug message
}
