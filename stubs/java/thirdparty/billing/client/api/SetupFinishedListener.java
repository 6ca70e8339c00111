// Stand-in for the Play billing library.
package thirdparty.billing.client.api;

public interface SetupFinishedListener {
    void onSetupFinished(BillingResult billingResult);
}
