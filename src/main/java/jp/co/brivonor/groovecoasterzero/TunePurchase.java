/*
 * Wraps a store billing connection for a native game layer. start binds the store's in-app billing
 * service, addProductId collects product IDs, and requestGetProductData looks up their SKU
 * details, caches them and reports to native code through onConnectionResult; getShopPostData then
 * formats the cached prices. requestInAppPurchaseFlow looks up one SKU, checks it, builds the
 * buy-intent extras and opens ProxyBillingActivity with the PendingIntent the service returns. The
 * shared state is productIds, skuDetailsList and billingClient. start must run before any query or
 * purchase, because those methods cast billingClient to BillingConnection, and query and purchase
 * results come back through onQueryPurchasesResponse and onPurchasesUpdated.
 */
package jp.co.brivonor.groovecoasterzero;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import thirdparty.billing.client.api.BillingClient;
import thirdparty.billing.client.api.BillingConnection;
import thirdparty.billing.client.api.BuyIntentTask;
import thirdparty.billing.client.api.SetupFinishedListener;
import thirdparty.billing.client.api.BillingFlowParams;
import thirdparty.billing.client.api.BillingResult;
import thirdparty.billing.client.api.PurchasesResponseListener;
import thirdparty.billing.client.api.PurchasesUpdatedListener;
import thirdparty.billing.client.api.SkuDetailsParams;
import thirdparty.billing.client.api.QueryPurchasesTask;
import thirdparty.billing.client.api.BillingServiceConnection;
import thirdparty.billing.client.api.BillingResults;
import thirdparty.billing.client.api.PurchaseReceiverState;
import thirdparty.billing.client.api.BroadcastRegistrar;
import thirdparty.billing.client.api.PlainBuyIntentTask;
import thirdparty.billing.client.api.QueryTimeoutTask;
import thirdparty.billing.client.api.SkuDetailsResponseListener;
import thirdparty.play.services.gms.internal.billing.Logger;
import thirdparty.play.services.gms.internal.billing.EmptyLists;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class TunePurchase implements PurchasesUpdatedListener,
									 PurchasesResponseListener
{
	/**
	 * Passed as the type argument of onConnectionResult when the SKU details lookup in
	 * requestGetProductData finishes.
	 */
	public static final int TYPE_PRODUCT_DATA = 1;

	// self variables.
	public List<String> productIds = null;
	/**
	 * Set only by the requestGetProductData callback; getShopPostData reads it by index, pairing
	 * entry i with productIds entry i.
	 */
	public List<SkuDetails> skuDetailsList = null;
	/**
	 * Replaced by a new BillingConnection on every start call; queryPurchase, dispose and the
	 * purchase flow cast it back to BillingConnection.
	 */
	public BillingClient billingClient;

	/**
	 * Values passed as the result argument of onConnectionResult.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILED = 2;
	public static final int RESULT_CANCEL = 3;

	/**
	 * Implemented in native code; the SKU details callback calls it with TYPE_PRODUCT_DATA and
	 * RESULT_SUCCESS or RESULT_FAILED.
	 */
	native public static void onConnectionResult(int type, int result);

	public void start(Context context)
	{
		// Drops IDs from an earlier session, so addProductId must be called again after start.
		productIds = null;

		if (context == null) {
			throw new IllegalArgumentException("Please provide a valid Context.");
		}

		// new instance of billing client.
		BillingConnection connection = new BillingConnection(null, true, context, this);
		// This instance is passed in as the PurchasesUpdatedListener, so purchase updates reach
		// onPurchasesUpdated.
		billingClient = connection;

		// Whenever the result's field a is non-zero, dispose runs and the connection ends in state
		// 3; a later start still works because it builds a fresh connection.
		SetupFinishedListener setupListener = new SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult billingResult) {
				if (billingResult.a != 0) {
					dispose();
				}
			}
		};

		BillingResult setupResult;
		// State 1 means a bind is in progress and state 3 means closed; any other state that is
		// not ready goes on to bind.
		if (connection.isReady()) {
			Logger.info("BillingClient", "Service connection is valid. No need to re-initialize.");
			setupResult = BillingResults.OK;
		} else if (connection.connectionState == 1) {
			Logger.warn("BillingClient", "Client is already in the process of connecting to billing service.");
			setupResult = BillingResults.ALREADY_CONNECTING;
		} else if (connection.connectionState == 3) {
			Logger.warn("BillingClient",
					"Client was already closed and can't be reused. Please create another instance.");
			setupResult = BillingResults.SERVICE_DISCONNECTED;
		} else {
			// Marked as connecting before binding, so a second start on the same connection takes
			// the ALREADY_CONNECTING branch.
			connection.connectionState = 1;
			BroadcastRegistrar broadcastManager = connection.broadcastManager;
			PurchaseReceiverState receiver = broadcastManager.receiver;
			Context receiverContext = broadcastManager.context;
			IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			// The registered flag keeps the purchases-updated receiver from being registered twice
			// on one connection.
			if (!receiver.registered) {
				receiverContext.registerReceiver(receiver.owner.receiver, filter);
				receiver.registered = true;
			}
			Logger.info("BillingClient", "Starting in-app billing setup.");
			// The setup listener is handed to the service connection, because a successful bind
			// returns before the direct listener call at the end of this method.
			connection.serviceConnection = new BillingServiceConnection(connection, setupListener);
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			// Only the first resolved service is used, and it must belong to com.android.vending
			// with a class name, or binding is skipped.
			List<ResolveInfo> services = connection.context.getPackageManager().queryIntentServices(intent, 0);
			if (services != null && !services.isEmpty()) {
				ServiceInfo serviceInfo = services.get(0).serviceInfo;
				if (serviceInfo != null) {
					String packageName = serviceInfo.packageName;
					String className = serviceInfo.name;
					String message;
					if ("com.android.vending".equals(packageName) && className != null) {
						ComponentName component = new ComponentName(packageName, className);
						Intent bindIntent = new Intent(intent);
						bindIntent.setComponent(component);
						bindIntent.putExtra("playBillingLibraryVersion", connection.libraryVersion);
						// Flag value 1 is Context.BIND_AUTO_CREATE; a false return means the bind
						// was refused.
						if (connection.context.bindService(bindIntent, connection.serviceConnection, 1)) {
							Logger.info("BillingClient", "Service was bonded successfully.");
							return;
						}
						message = "Connection to Billing service is blocked.";
					} else {
						message = "The device doesn't have valid Play Store.";
					}
					Logger.warn("BillingClient", message);
				}
			}
			// Resets the state to 0 so that a later start on this connection can try binding
			// again.
			connection.connectionState = 0;
			Logger.info("BillingClient", "Billing service unavailable on device.");
			setupResult = BillingResults.BILLING_UNAVAILABLE;
		}
		// Every path that does not bind reports here, on the calling thread; for example an
		// already-ready client yields BillingResults.OK.
		setupListener.onSetupFinished(setupResult);
	}

	/**
	 * Tears down the receiver, the service binding and the executor; any exception is logged, not
	 * thrown, and the connection is marked closed either way.
	 */
	public void dispose()
	{
		BillingConnection connection = (BillingConnection) billingClient;
		try {
			connection.broadcastManager.unregister();
			if (connection.serviceConnection != null) {
				BillingServiceConnection serviceConnection = connection.serviceConnection;
				// The listener is cleared and the disconnected flag set under the service
				// connection's lock, so this change and other use of that lock happen one at a
				// time.
				synchronized (serviceConnection.lock) {
					serviceConnection.setupListener = null;
					serviceConnection.disconnected = true;
				}
			}
			// Unbinds only when a bound service object exists; otherwise the service connection is
			// kept and only the service reference is cleared.
			if (connection.serviceConnection != null && connection.service != null) {
				Logger.info("BillingClient", "Unbinding from service.");
				connection.context.unbindService(connection.serviceConnection);
				connection.serviceConnection = null;
			}
			connection.service = null;
			ExecutorService executor = connection.executor;
			if (executor != null) {
				// shutdownNow interrupts running tasks and drops queued ones, so pending queries
				// are abandoned.
				executor.shutdownNow();
				connection.executor = null;
			}
		} catch (Exception e) {
			Logger.warn("BillingClient", "There was an exception while ending connection: " + e);
		} finally {
			// Mark the client as closed.
			connection.connectionState = 3;
		}
		// Cleared after closing, so getShopPostData returns null until IDs are added again.
		productIds = null;
	}

	/**
	 * Creates the list on first use; with _init true it is cleared first. For example, ("a", true)
	 * then ("b", false) gives [a, b]; duplicates are kept.
	 */
	public void addProductId(String productId, boolean _init)
	{
		if (null == productIds) {
			productIds = new ArrayList<String>();
		}

		if (_init) {
			productIds.clear();
		}

		productIds.add(productId);
	}

	/**
	 * Returns "id:price|" for each index whose SKU details are non-null, for example
	 * "x:120|y:240|". It returns null if either list is null or no entry is written. Entry i of
	 * skuDetailsList is paired with productIds entry i, so that list needs at least as many
	 * entries.
	 */
	public String getShopPostData()
	{
		String data = null;

		if (null== productIds || null== skuDetailsList) {
			return data;
		}

		// Created lazily, so that a pass which appends nothing leaves data null instead of an
		// empty string.
		StringBuffer buffer = null;
		int size = productIds.size();
		for (int i = 0; i < size; ++i) {
			SkuDetails skuDetails = skuDetailsList.get(i);
			if (null == skuDetails) {
				continue;
			}

			if (null == buffer) {
				buffer = new StringBuffer();
			}

			String format = "%s:%s|";
			// optString gives an empty string when there is no "price" value, so such an entry is
			// written as "id:|".
			buffer.append(String.format(format,
							   			productIds.get(i),
										skuDetails.b.optString("price")));
		}

		if (null != buffer) {
			data = buffer.toString();
		}

		return data;
	}

	/**
	 * Queries owned in-app purchases. If the client is not ready, or submitTask returns null, the
	 * outcome goes straight to onQueryPurchasesResponse with an empty list. Otherwise the result
	 * comes later through the listener.
	 */
	public void queryPurchase()
	{
		final String skuType = "inapp";
		final PurchasesResponseListener listener = this;

		BillingConnection _instance = (BillingConnection) billingClient;
		BillingResult queryResult;
		if (!_instance.isReady()) {
			queryResult = BillingResults.SERVICE_DISCONNECTED;
		} else if (TextUtils.isEmpty(skuType)) {
			Logger.warn("BillingClient", "Please provide a valid SKU type.");
			queryResult = BillingResults.INVALID_SKU_TYPE;
		} else {
			// Runs the query with a 30000 ms timeout; QueryTimeoutTask is given the same listener
			// for the timeout case, and replies use the connection's result handler.
			final Future queryTask = _instance.submitTask(new QueryPurchasesTask(
			    _instance, skuType, listener), 30000L, new QueryTimeoutTask(listener), _instance.resultHandler());
			if (queryTask != null) {
				return;
			}
			queryResult = _instance.currentConnectionResult();
		}
		onQueryPurchasesResponse(queryResult, (List) EmptyLists.EMPTY);
	}

    /**
     * productIds must be non-null here, so addProductId has to be called first. Each ID is
     * lowercased with the default locale before the lookup.
     */
    public void requestGetProductData(boolean _fullOffering)
	{
		List<String> skuProductIds = new ArrayList<String>();
		int size = productIds.size();
		for (int i = 0; i < size; ++i) {
			skuProductIds.add(productIds.get(i).toLowerCase(Locale.getDefault()));
		}

		// The SKU list is a separate copy, so later changes to the working list do not reach the
		// params.
		List<String> skuList = new ArrayList(skuProductIds);
		SkuDetailsParams skuDetailsParams = new SkuDetailsParams();
		skuDetailsParams.a = "inapp";
		skuDetailsParams.b = skuList;
		billingClient.querySkuDetailsAsync(skuDetailsParams,
								new SkuDetailsResponseListener() {
									@Override
									public void onSkuDetailsResponse(BillingResult billingResult,
																	 List<SkuDetails> detailsList)
									{
										// skuDetailsList is stored before native code is told of
										// success, so getShopPostData called from that native
										// callback sees the new data; queryPurchase is started in
										// between.
										if (billingResult.a == 0)
										{
                                            skuDetailsList = detailsList;
                                            queryPurchase();
											TunePurchase.onConnectionResult(TYPE_PRODUCT_DATA, RESULT_SUCCESS);
										}
										else
										{
											TunePurchase.onConnectionResult(TYPE_PRODUCT_DATA, RESULT_FAILED);
										}
									}
								});
	}

	/**
	 * Looks up a single SKU and, if the client allows it, starts the store purchase screen. A
	 * non-zero lookup result returns without posting any result and without calling native code;
	 * devPayload is not used.
	 */
	public void requestInAppPurchaseFlow(final Activity hostActivity, String product, String devPayload)
	{
		final List<String>  skuProductIds = new ArrayList<String>();
		skuProductIds.add(product.toLowerCase(Locale.getDefault()));

		List<String> skuList = new ArrayList(skuProductIds);

		SkuDetailsParams skuDetailsParams = new SkuDetailsParams();
		skuDetailsParams.a = "inapp";
		skuDetailsParams.b = skuList;
		billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult,
											 List<SkuDetails> skuDetailsList)
			{
				if (billingResult.a != 0) {
					return;
				}

				// Build the purchase flow parameters for the requested SKU.
				SkuDetails requestedDetails = skuDetailsList.get(0);
				ArrayList<SkuDetails> flowSkuDetails = new ArrayList<SkuDetails>();
				flowSkuDetails.add(requestedDetails);
				if (flowSkuDetails.isEmpty()) {
					throw new IllegalArgumentException("SkuDetails must be provided.");
				}
				int flowSize = flowSkuDetails.size();
				for (int i = 0; i < flowSize; i++) {
					if (flowSkuDetails.get(i) == null) {
						throw new IllegalArgumentException("SKU cannot be null.");
					}
				}
				// The type and package checks apply only to more than one SKU; play_pass_subs
				// entries are exempt from both.
				if (flowSkuDetails.size() > 1) {
					SkuDetails firstDetails = flowSkuDetails.get(0);
					String firstType = firstDetails.getType();
					int typeCount = flowSkuDetails.size();
					for (int i = 0; i < typeCount; i++) {
						SkuDetails otherDetails = flowSkuDetails.get(i);
						if (!firstType.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs")
								&& !firstType.equals(otherDetails.getType())) {
							throw new IllegalArgumentException("SKUs should have the same type.");
						}
					}
					String firstPackage = firstDetails.c();
					int packageCount = flowSkuDetails.size();
					for (int i = 0; i < packageCount; i++) {
						SkuDetails otherDetails = flowSkuDetails.get(i);
						if (!firstType.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs")
								&& !firstPackage.equals(otherDetails.c())) {
							throw new IllegalArgumentException("All SKUs must have the same package name.");
						}
					}
				}
				// Fields b, c, d and e are left null or 0 and g false, so later checks that read
				// them depend only on field a.
				BillingFlowParams params = new BillingFlowParams();
				params.a = !flowSkuDetails.get(0).c().isEmpty();
				params.b = null;
				params.d = null;
				params.c = null;
				params.e = 0;
				params.f = flowSkuDetails;
				params.g = false;

				final BillingClient _this = billingClient;
				final Activity activity = hostActivity;
				final BillingFlowParams paramsFlow = params;

				BillingConnection instance = (BillingConnection) _this;
				BillingResult billingResultFlow = null;

				// When the client is not ready, the flow is skipped and SERVICE_DISCONNECTED is
				// posted at the end.
				if (instance.isReady())
				{
					final ArrayList<SkuDetails> purchaseSkuDetails = new ArrayList();
					purchaseSkuDetails.addAll(paramsFlow.f);
					final SkuDetails skuDetails = purchaseSkuDetails.get(0);
					final String _type = skuDetails.getType();
					// Subscription SKUs need subscriptionsSupported on the connection; in-app SKUs
					// skip this check.
					if (_type.equals("subs") && !instance.subscriptionsSupported) {
						Logger.warn("BillingClient",
								"Current client doesn't support subscriptions.");
						billingResultFlow = BillingResults.SUBSCRIPTIONS_NOT_SUPPORTED;
					} else {
						// With b, c, d, e and g unset as above, this is true exactly when field a
						// is true, meaning the first SKU's c() is non-empty.
						final boolean isSkuDetailsTokenSet =
								   (!paramsFlow.g && paramsFlow.b == null && paramsFlow.d == null && paramsFlow.e == 0 && !paramsFlow.a) ? false : true;
						if (isSkuDetailsTokenSet && !instance.extraParamsSupported) {

							Logger.warn("BillingClient", "Current client doesn't support extra params for buy intent.");
							billingResultFlow = BillingResults.EXTRA_PARAMS_NOT_SUPPORTED;
						} else if (purchaseSkuDetails.size() > 1 && !instance.multiItemPurchasesSupported) {

							Logger.warn("BillingClient", "Current client doesn't support multi-item purchases.");
							billingResultFlow = BillingResults.MULTI_ITEM_NOT_SUPPORTED;
						} else {
							// Builds a comma-separated list for the log only; two entries give "A,
							// B".
							String skuIdsString = "";
							for (int i = 0; i < purchaseSkuDetails.size(); i++) {
								skuIdsString = String.valueOf(skuIdsString) + purchaseSkuDetails.get(i);
								if (i < purchaseSkuDetails.size() - 1) {

									skuIdsString = String.valueOf(skuIdsString) + ", ";
								}
							}
							Logger.info("BillingClient",
									"Constructing buy intent for " + skuIdsString + ", item type: " + _type);
							Callable task = null;
							final Handler mainThreadHandler = instance.mainHandler;
							// Create task to get the buy intent from Play Store.
							if (instance.extraParamsSupported) {
								boolean listener = instance.apiVersion9Supported;
								final boolean enablePendingAutoRenew = instance.pendingPurchasesEnabled;
								Bundle extraParams = new Bundle();
								extraParams.putString(
										"playBillingLibraryVersion", instance.libraryVersion);
								final int prorationMode = paramsFlow.e;
								if (prorationMode != 0)
								{
									extraParams.putInt("prorationMode", prorationMode);
								}
								final String accountId = paramsFlow.b;
								if (!TextUtils.isEmpty(accountId))
								{
									extraParams.putString("accountId", accountId);
								}
								final String obfuscatedProfileId = paramsFlow.d;
								if (!TextUtils.isEmpty(obfuscatedProfileId)) {
									extraParams.putString("obfuscatedProfileId", obfuscatedProfileId);
								}
								if (paramsFlow.g) {
									extraParams.putBoolean("vr", true);
								}
								if (!TextUtils.isEmpty(null)) {
									extraParams.putStringArrayList("skusToReplace",
											new ArrayList<String>(Arrays.asList(new String[]{null})));
								}

								final String serializedDocidToReplace = paramsFlow.c;
								if (!TextUtils.isEmpty(serializedDocidToReplace)) {
									extraParams.putString("oldSkuPurchaseToken", serializedDocidToReplace);
								}
								if (!TextUtils.isEmpty(null)) {
									extraParams.putString("oldSkuPurchaseId", null);
								}
								if (!TextUtils.isEmpty(null)) {
									extraParams.putString("paymentsPurchaseParams", null);
								}
								// Pending purchases are enabled only when both
								// apiVersion9Supported and pendingPurchasesEnabled are set on the
								// connection.
								if (listener && enablePendingAutoRenew) {
									extraParams.putBoolean("enablePendingPurchases", true);
								}
								boolean isOfferTokenSet = false;
								boolean isOfferIdSet = false;
								boolean isOfferTypeSet = false;
								ArrayList<String> skuTokens = new ArrayList();
								ArrayList<String> offerIdTokens = new ArrayList();
								ArrayList<String> skuIds = new ArrayList();
								ArrayList<Integer> skuOfferTypes = new ArrayList();
								ArrayList<String> serializedDocIds = new ArrayList();
								boolean isSerializedDocIdSet = false;
								int detailsCount = purchaseSkuDetails.size();
								// Fills one entry per SKU in each parallel list, empty values
								// included, so indexes line up. Each flag becomes true if any SKU
								// has a non-empty value, and a list is attached only when its flag
								// is set.
								for (int i2 = 0; i2 < detailsCount; i2++) {

									final SkuDetails skuDetails2 = purchaseSkuDetails.get(i2);
									if (!skuDetails2.b.optString("skuDetailsToken").isEmpty()) {
										skuTokens.add(skuDetails2.b.optString("skuDetailsToken"));
									}
									String offerIdToken = "";
									try {
										// Field a is parsed as JSON; if parsing fails,
										// offerIdToken stays an empty string and the flag is not
										// set.
										offerIdToken = new JSONObject(skuDetails2.a).optString("offer_id_token");
									} catch (JSONException e) {
									}
									final String offerId = skuDetails2.b.optString("offer_id");
									final int offerType = skuDetails2.b.optInt("offer_type");
									final String serializedDocId = skuDetails2.b.optString("serializedDocid");
									offerIdTokens.add(offerIdToken);
									isOfferTokenSet |= !TextUtils.isEmpty(offerIdToken);
									skuIds.add(offerId);
									isOfferIdSet |= !TextUtils.isEmpty(offerId);
									skuOfferTypes.add(Integer.valueOf(offerType));
									isOfferTypeSet |= (offerType != 0);
									isSerializedDocIdSet |= !TextUtils.isEmpty(serializedDocId);
									serializedDocIds.add(serializedDocId);
								}
								if (!skuTokens.isEmpty()) {
									extraParams.putStringArrayList("skuDetailsTokens", skuTokens);
								}
								if (isOfferTokenSet) {
									// Returns after posting its own error, which skips the shared
									// result post at the end of the callback.
									if (!instance.offerIdTokenSupported) {
										instance.postBillingResult(BillingResults.OFFER_TOKEN_NOT_SUPPORTED);
										return;
									}
									extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
								}
								if (isOfferIdSet) {
									extraParams.putStringArrayList("SKU_OFFER_ID_LIST", skuIds);
								}
								if (isOfferTypeSet) {
									extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", skuOfferTypes);
								}
								if (isSerializedDocIdSet) {
									extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
								}
								final boolean isSkuPackageNameSet = !TextUtils.isEmpty(skuDetails.c());
								if (isSkuPackageNameSet) {
									extraParams.putString("skuPackageName", skuDetails.c());
								}

								if (!TextUtils.isEmpty(null)) {
									extraParams.putString("accountName", null);
								}
								// The first SKU is the main item; the remaining ones go in as
								// additionalSkus and additionalSkuTypes in list order.
								if (purchaseSkuDetails.size() > 1) {
									ArrayList<String> additionalSkuIds = new ArrayList(purchaseSkuDetails.size() - 1);
									ArrayList<String> additionalSkuType = new ArrayList(purchaseSkuDetails.size() - 1);

									for (int i3 = 1; i3 < purchaseSkuDetails.size(); i3++) {

										additionalSkuIds.add(purchaseSkuDetails.get(i3).getSku());
										additionalSkuType.add(purchaseSkuDetails.get(i3).getType());
									}
									extraParams.putStringArrayList("additionalSkus", additionalSkuIds);
									extraParams.putStringArrayList("additionalSkuTypes", additionalSkuType);
								}
								String proxyPackageName;
								// The proxy package comes from the host activity's launching
								// intent; if that package is not installed, its version is
								// recorded as "package not found".
								if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
									proxyPackageName = activity.getIntent().getStringExtra("PROXY_PACKAGE");
									extraParams.putString("proxyPackage", proxyPackageName);
									try {
										extraParams.putString("proxyPackageVersion", instance.context.getPackageManager().getPackageInfo(proxyPackageName, 0).versionName);
									} catch (PackageManager.NameNotFoundException e) {
										extraParams.putString("proxyPackageVersion", "package not found");
									}
								}
								// Picks the buy-intent API level: 15 when the connection supports
								// SKU package names and one is set; otherwise 9 if
								// apiVersion9Supported; otherwise 7 when field g is set, else 6.
								// For example, a package name set without support but with API 9
								// support gives 9.
								int apiVersion;
								if ( (!instance.skuPackageNameSupported) || !isSkuPackageNameSet) {
									if ( instance.apiVersion9Supported) {
										apiVersion = 9;
									} else {
										apiVersion = (paramsFlow.g) ? 7 : 6;
									}
								} else {
									apiVersion = 15;
								}
								final int apiVersionImpl = apiVersion;
								task = new BuyIntentTask(instance, apiVersionImpl, skuDetails, _type, paramsFlow, extraParams);
							} else {
								task = new PlainBuyIntentTask(instance, skuDetails, _type);
							}
							// Submits with a 5000 ms timeout and then blocks the calling thread
							// for up to 5000 ms waiting for the Bundle.
							final Future pendingBuyIntent = instance.submitTask(task, 5000L, null, mainThreadHandler);
							try {
								Bundle bundle = (Bundle) pendingBuyIntent.get(5000L, TimeUnit.MILLISECONDS);

								// A non-zero response code is posted straight away as a new
								// BillingResult, so billingResultFlow stays null and nothing is
								// posted twice.
								final int billingResponseCode = Logger.getResponseCode(bundle, "BillingClient");
								Logger.getDebugMessage(bundle, "BillingClient");
								if (billingResponseCode != 0) {
									Logger.warn("BillingClient", "Unable to buy item, Error response code: " + billingResponseCode);
									final BillingResult errorResult = new BillingResult();
									errorResult.a = (billingResponseCode);
									instance.postBillingResult(errorResult);

								} else {
									// The store's PendingIntent is passed to ProxyBillingActivity,
									// which the host activity starts.
									final Intent intent = new Intent(activity, ProxyBillingActivity.class);
									intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
									activity.startActivity(intent);
								}
							} catch (final TimeoutException | CancellationException e2) {
								Logger.warn("BillingClient", "Time out while launching billing flow: ; for sku: " + skuIdsString + "; try to reconnect");
								billingResultFlow = BillingResults.SERVICE_TIMEOUT;
							} catch (final Exception e3) {
								Logger.warn("BillingClient", "Exception while launching billing flow: ; for sku: " + skuIdsString + "; try to reconnect");
								billingResultFlow = BillingResults.SERVICE_DISCONNECTED;
							}
						}
					}
				}
				else
				{
				 	billingResultFlow =  BillingResults.SERVICE_DISCONNECTED;
				}

				// Only the error branches set billingResultFlow; a launched flow and results
				// already posted leave it null.
				if (billingResultFlow != null)
				{
					instance.postBillingResult(billingResultFlow);
				}
			}
		});
	}

	/**
	 * Receives purchase updates from the connection, which was given this instance in start; the
	 * list is walked only when field a is 0 and the list is non-null.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult,
								   List<Purchase> purchasesList)
	{
		if (billingResult.a == 0 && null != purchasesList)
		{
			for (Purchase purchase : purchasesList) {}
		}
	}

	/**
	 * Receives queryPurchase results, both the asynchronous ones and the immediate failure call
	 * that passes an empty list; the same guard as in onPurchasesUpdated applies.
	 */
	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult,
										 List<Purchase> purchasesList)
	{
		if (billingResult.a == 0 && null != purchasesList)
		{
			for (Purchase purchase : purchasesList) {}
		}
	}
}
