/*
 * Checks the in-app purchase client against the Fake billing service, which bind registers for the
 * billing BIND intent so that TunePurchase connects to it; the Fake records what it is asked.
 * Launch.until idles the main looper while polling, because the connection and the answers arrive
 * asynchronously. Completed purchases are consumed and then sent as receipts to a local HttpServer
 * started by serve. The code in the server's XML answer ends up in the URL loaded into the web
 * view. Other tests cover an unbound host, SKU lookup, buy-intent parameters by service level,
 * querying and disposing.
 */
package jp.co.brivonor.groovecoasterzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.util.Base64;
import com.android.billingclient.api.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import thirdparty.billing.client.api.*;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * serve starts a server for each test, and stop shuts it down after the test.
     */
    private HttpServer server;

    /** The Play Store's billing service, supporting "inapp" up to level. */
    static class Fake implements BillingService {
        final Binder binder = new Binder();
        /**
         * level is the highest api accepted, buyCode is the response code returned for buys, and
         * buyApi records the api of the last buy.
         */
        int level, buyCode, buyApi;
        /**
         * Appended inside each SKU json object, to add fields such as a package name or an offer
         * token.
         */
        String extra = "";
        Bundle extras;
        List<String> asked, consumed = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();

        /**
         * Attaching the interface makes the binder's queryLocalInterface return this object, so
         * the client calls it directly.
         */
        Fake(int level) { this.level = level; binder.attachInterface(this, DESCRIPTOR); }
        public IBinder asBinder() { return binder; }
        static Bundle code(int c, String key, ArrayList<String> list) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", c);
            b.putStringArrayList(key, list);
            return b;
        }
        /**
         * Returns 0 when api is at most level and 3 otherwise; with level 12, api 15 gets 3 and
         * api 9 gets 0.
         */
        public int isBillingSupported(int api, String pkg, String type) { return api <= level ? 0 : 3; }
        public Bundle getSkuDetails(int api, String pkg, String type, Bundle q) {
            asked = q.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> d = new ArrayList<>();
            // Each price is "$" plus the id as asked; for example, coin_a gives $coin_a.
            for (String id : asked) d.add("{'productId':'" + id + "','type':'inapp','price':'$" + id + "'" + extra + "}");
            return code(0, "DETAILS_LIST", d);
        }
        public Bundle getBuyIntent(int api, String pkg, String sku, String type) {
            // Buys without extra parameters arrive here with a null extras bundle, which the
            // level-3 case asserts.
            return getBuyIntentExtraParams(api, pkg, sku, type, null);
        }
        public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, Bundle e) {
            buyApi = api;
            extras = e;
            // The answer carries buyCode and an immutable PendingIntent as BUY_INTENT; the flow
            // test then sees ProxyBillingActivity started.
            Bundle b = code(buyCode, "", null);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            Bundle b = code(0, "INAPP_PURCHASE_DATA_LIST", purchases);
            // One "sig" per purchase keeps the signature list the same length as the data list.
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(purchases.size(), "sig")));
            return b;
        }
        public int consumePurchase(int api, String pkg, String token) { consumed.add(token); return 0; }
    }

    static class Rec extends TunePurchase {
        BillingResult updated, queried;
        Fake fake;
        @Override public void onPurchasesUpdated(BillingResult r, List<Purchase> p) { updated = r; }
        @Override public void onQueryPurchasesResponse(BillingResult r, List<Purchase> p) { queried = r; }
    }

    private Fake bind(int level) {
        // Adds a resolve entry for the BIND intent, limited to the store package, and maps that
        // component to the Fake's binder, so the client's bindService reaches it.
        Fake fake = new Fake(level);
        ComponentName cn = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = cn.getPackageName();
        ri.serviceInfo.name = cn.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), ri);
        shadowOf(app).setComponentNameAndServiceForBindService(cn, fake.asBinder());
        return fake;
    }


    private static MainActivity launch() {
        MainActivity main = Launch.start();
        shadowOf(main).clearNextStartedActivities(); // the permission request
        return main;
    }

    private static java.util.concurrent.Callable<Boolean> ready(TunePurchase p) {
        // Casts to BillingConnection to read readiness, which the tests wait on before sending
        // requests.
        return () -> ((BillingConnection) p.billingClient).isReady();
    }

    private Rec rec() throws Exception {
        Rec p = new Rec();
        // Binds with the application context; until then blocks until the connection is ready.
        p.start(app);
        Launch.until(ready(p));
        return p;
    }

    private static String purchase(String order, String sku, String token, int state) {
        return "{'orderId':'" + order + "','productId':'" + sku + "','purchaseToken':'" + token + "','purchaseState':" + state + "}";
    }

    /** Serves the purchase URL; returns {path?query, body} of the request it gets. */
    private String[] serve(MainActivity main) throws Exception {
        String[] got = new String[2];
        // Port 0 picks a free port, which is read back for the URL; the handler records the path
        // with its query and the body, then answers code 0 in XML.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] answer = "<r><code>0</code></r>".getBytes();
            got[1] = new String(ex.getRequestBody().readAllBytes());
            got[0] = ex.getRequestURI().toString();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        WebViewWithIAP iap = Launch.iap(main);
        // String 1 becomes the receipt URL prefix, followed by the order and product ids; string 9
        // becomes the result URL prefix, followed by the answer's code, as the flow test shows.
        iap.setString(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/buy?id=");
        iap.setString(9, "http://shop/result?code=");
        return got;
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void unpaidHostDisposesClientAndFailsQuietly() throws Exception {
        MainActivity main = launch();
        TunePurchase p = main.getPurchase();
        // With nothing bound, the client ends in connectionState 3 and has no product ids.
        assertEquals(3, ((BillingConnection) p.billingClient).connectionState);
        assertNull(p.productIds);
        EngineLog log = new EngineLog();
        // None of these calls starts an activity, and together they log a single
        // onConnectionResult line.
        p.addProductId("Coin_A", true);
        p.requestGetProductData(false);
        p.requestInAppPurchaseFlow(main, "Coin_A", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onConnectionResult 1 2\n", log.since());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void purchaseFlowConsumesSendsReceiptAndLoadsResult() throws Exception {
        Fake fake = bind(15);
        MainActivity main = launch();
        Launch.until(ready(main.getPurchase()));
        String[] got = serve(main);
        main.getPurchase().requestInAppPurchaseFlow(main, "Coin_A", null);
        // The buy opens ProxyBillingActivity, which is built by hand and given the store's result.
        Launch.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), next.getComponent().getClassName());
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, next).setup().get();
        String json = purchase("GPA.1", "coin_a", "tok", 0);
        // Request code 100, with response 0, the purchase json and its signature.
        shadowOf(proxy).callOnActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        // Loading the result URL comes last, so waiting for it also covers the consume and the
        // receipt.
        Launch.until(() -> shadowOf(main.webView).getLastLoadedUrl() != null);
        assertEquals(List.of("tok"), fake.consumed);
        // The receipt path joins the order id and the product id with &, for example GPA.1&coin_a;
        // the body is the signature, &, then the json in Base64 with DEFAULT flags.
        assertEquals("/buy?id=GPA.1&coin_a", got[0]);
        assertEquals("sig&" + Base64.encodeToString(json.getBytes(), Base64.DEFAULT), got[1]);
        assertEquals("http://shop/result?code=0", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void productDataLowercasesIdsAndFeedsShopPostData() throws Exception {
        Fake fake = bind(15);
        Rec p = rec();
        assertNull(p.getShopPostData());
        // Only coin_a and coin_b reach the service: the ids are lowercased and Old is not asked
        // for.
        p.addProductId("Old", false);
        p.addProductId("Coin_A", true);
        p.addProductId("Coin_B", false);
        EngineLog log = new EngineLog();
        p.requestGetProductData(false);
        Launch.until(() -> p.skuDetailsList != null);
        assertEquals(List.of("coin_a", "coin_b"), fake.asked);
        assertEquals("onConnectionResult 1 1\n", log.since());
        // Shop post data keeps each id as it was added, written as id:price followed by |; null
        // entries are skipped, and a list of only nulls gives null.
        assertEquals("Coin_A:$coin_a|Coin_B:$coin_b|", p.getShopPostData());
        p.skuDetailsList.set(0, null);
        assertEquals("Coin_B:$coin_b|", p.getShopPostData());
        p.skuDetailsList.set(1, null);
        assertNull(p.getShopPostData());
    }

    /** Binds a service at level whose SKU json carries extra and answers buys with code; buys. */
    private Rec buy(int level, String extra, int code) throws Exception {
        // A plain Activity hosts the flow, so any activity it starts shows up on its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fake fake = bind(level);
        fake.extra = extra;
        fake.buyCode = code;
        Rec p = rec();
        p.fake = fake;
        p.requestInAppPurchaseFlow(host, "Coin_A", null);
        // Stops at whichever comes first: a result reported to the listener or the buy activity
        // being started.
        Launch.until(() -> p.updated != null || shadowOf(host).getNextStartedActivity() != null);
        return p;
    }

    @Test
    public void buyIntentParamsFollowServiceLevelAndErrorsReachListener() throws Exception {
        String pkg = ",'packageName':'pk'", offer = ",'offer_id_token':'ot'";
        // Level 15 with a package and an offer gives api 15 and extras holding the package name,
        // the offer token list and enablePendingPurchases.
        Fake f = buy(15, pkg + offer, 0).fake;
        assertEquals(15, f.buyApi);
        assertEquals("pk", f.extras.getString("skuPackageName"));
        assertEquals(List.of("ot"), f.extras.getStringArrayList("SKU_OFFER_ID_TOKEN_LIST"));
        assertTrue(f.extras.getBoolean("enablePendingPurchases"));
        // At level 12 the buy goes out at api 9.
        assertEquals(9, buy(12, pkg, 0).fake.buyApi);
        // Level 6 sends api 6 with extras but without enablePendingPurchases; level 3 sends api 3
        // through getBuyIntent, so extras are null.
        f = buy(6, "", 0).fake;
        assertEquals(6, f.buyApi);
        assertFalse(f.extras.containsKey("enablePendingPurchases"));
        f = buy(3, "", 0).fake;
        assertEquals(3, f.buyApi);
        assertNull(f.extras);
        // A package name at level 5, or an offer token at level 9, reaches the listener as the
        // shared BillingResults constant; a buy answered with code 7 reports 7.
        assertSame(BillingResults.EXTRA_PARAMS_NOT_SUPPORTED, buy(5, pkg, 0).updated);
        assertSame(BillingResults.OFFER_TOKEN_NOT_SUPPORTED, buy(9, offer, 0).updated);
        assertEquals(7, buy(9, "", 7).updated.a);
    }

    @Test
    public void queryConsumesPurchasedItemNotPendingAndSendsReceipt() throws Exception {
        Fake fake = bind(15);
        // The state-4 purchase is left alone; only the state-0 one, token t, is consumed and sent.
        fake.purchases.add(purchase("GPA.1", "coin_a", "p", 4));
        fake.purchases.add(purchase("GPA.2", "coin_b", "t", 0));
        MainActivity main = launch();
        Launch.until(ready(main.getPurchase()));
        String[] got = serve(main);
        main.getPurchase().queryPurchase();
        Launch.until(() -> got[0] != null);
        assertEquals(List.of("t"), fake.consumed);
        assertEquals("/buy?id=GPA.2&coin_b", got[0]);
    }

    @Test
    public void disposeUnbindsUnregistersAndClosesClient() throws Exception {
        bind(15);
        Rec p = rec();
        BillingConnection c = (BillingConnection) p.billingClient;
        ServiceConnection sc = c.serviceConnection;
        // dispose unbinds the connection, unregisters the broadcast receiver and sets state 3; a
        // query after that reports SERVICE_DISCONNECTED to the listener.
        p.dispose();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(sc));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == c.broadcastManager.receiver));
        assertEquals(3, c.connectionState);
        p.queryPurchase();
        assertSame(BillingResults.SERVICE_DISCONNECTED, p.queried);
    }
}
