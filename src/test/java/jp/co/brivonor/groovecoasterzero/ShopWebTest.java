package jp.co.brivonor.groovecoasterzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.SkuDetails;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/**
 * Registering PostShadow here makes every WebView in these tests use it, so posted() can cast the
 * extracted shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopWebTest.PostShadow.class)
public class ShopWebTest {
    /** WebView.postUrl reaches no page in the host; this records it. */
    @Implements(WebView.class)
    public static class PostShadow extends ShadowWebView {
        /**
         * Null until postUrl runs; afterwards the URL, one space and the body decoded with the
         * default charset.
         */
        String post;
        @Implementation protected void postUrl(String url, byte[] data) { post = url + " " + new String(data); }
    }

    /**
     * The two engine calls a closing shop view gives, in this order; tests match it exactly or as
     * the tail of the log.
     */
    private static final String CLOSED = "onWebViewWwicViewWillClose\nonWebViewClose\n";
    /**
     * JUnit builds a new test instance per method, so each test gets its own activity, client, map
     * and server.
     */
    private final MainActivity main = Launch.start();
    /**
     * Read once at construction, so it must already be installed when Launch.start returns; every
     * link and error in the tests goes through this object.
     */
    private final WebViewClient client = shadowOf(main.webView).getWebViewClient();
    /**
     * Keyed by request path only, without the query; a path with no entry makes the server answer
     * 500.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only by serve(), so it stays null in tests that never start a server.
     */
    private HttpServer server;

    @After
    public void stop() {
        // The null check covers tests without a server; a delay of 0 stops without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void enginePageOpensAndReportsToTheEngine() throws Exception {
        EngineLog log = new EngineLog();
        main.openWebViewGET("http://h/a");
        idle();
        assertEquals("http://h/a", loaded());
        assertEquals(View.VISIBLE, main.webContainer.getVisibility());
        // On an engine page, clicking the container's child at index 1 is reported to the engine
        // as "Back" rather than closing the view.
        main.webContainer.getChildAt(1).performClick();
        // For a plain http link on an engine page the client returns false, letting the WebView
        // load it, but still reports the URL to the engine.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, "http://h/b"));
        loadError();
        main.closeWebView();
        // The second close adds no second onWebViewClose to the log, so closing an already closed
        // view reports nothing.
        main.closeWebView();
        idle();
        assertEquals("about:blank", loaded());
        assertEquals(View.GONE, main.webContainer.getVisibility());
        assertEquals("onWebViewShouldOverrideUrlLoading Back\nonWebViewShouldOverrideUrlLoading http://h/b\n"
            + "onWebViewReceivedError\nonWebViewClose\n", log.since());
    }

    @Test
    public void enginePagePostAndLoadingOverlay() {
        main.openWebViewPOST("http://h/p", "k=v");
        main.loadingDialogRequest(true);
        // Both the open and the overlay request only take effect once the main looper runs.
        idle();
        assertEquals("http://h/p k=v", posted());
        assertTrue(main.isLoadingDialogShow());
        main.loadingDialogRequest(false);
        idle();
        assertFalse(main.isLoadingDialogShow());
    }

    @Test
    public void shopOpensByGetOrPostAndCloseButtonClosesIt() throws Exception {
        EngineLog log = new EngineLog();
        main.openShopWebView("http://h/s?a=1", false, null);
        idle();
        assertEquals("http://h/s?a=1", loaded());
        assertTrue(log.since().contains("encryptCBC a=1\n"));
        main.openShopWebView("http://h/s?b=2", true, "d=3");
        idle();
        assertEquals("http://h/s?b=2 d=3", posted());
        shopData();
        main.openShopWebView("http://h/s?c=4", true, null);
        idle();
        // With null post data the body is built from the products set in shopData(): id "coin1"
        // with price "120" gives "coin1:120|".
        assertEquals("http://h/s?c=4 coin1:120|", posted());
        log = new EngineLog();
        // Unlike the engine page, the shop's button at child index 1 closes the view and gives the
        // full CLOSED pair.
        main.webContainer.getChildAt(1).performClick();
        idle();
        assertEquals(CLOSED, log.since());
    }

    @Test
    public void shopLinksAndErrorPages() throws Exception {
        openShop();
        // The "safari:" prefix is stripped and the rest is opened outside the app as an activity's
        // data URI.
        go("safari:https://x.example/p?q=1");
        assertEquals("https://x.example/p?q=1", browsed());
        loadError();
        assertEquals("file:///android_asset/html/error_en.html", loaded());
        // The shop's error page follows the default locale: English gives error_en.html, Japan
        // gives error_jp.html.
        Locale.setDefault(Locale.JAPAN);
        loadError();
        assertEquals("file:///android_asset/html/error_jp.html", loaded());
        EngineLog log = new EngineLog();
        // A link whose path is Back closes the shop; other engine calls may come first, so only
        // the tail is compared.
        go("http://h/Back");
        idle();
        assertTrue(log.since().endsWith(CLOSED));
    }

    @Test
    public void wwicLinksReachTheirHandlers() throws Exception {
        openShop();
        shopData();
        for (String name : new String[] {"web_shop", "web_shop_detail", "web_shop_result"}) {
            wwic(name + "?id=5");
            assertEquals("http://h/" + name + ".php?c=1&id=5 coin1:120|", posted());
        }
        wwic("restore");
        // Loads the restore result page directly, here with result=1.
        assertEquals("http://h/restore_result.php?c=1&result=1", loaded());
        wwic("store?url=https://store.example/app");
        assertEquals("https://store.example/app", browsed());
        ShadowWebView web = shadowOf(main.webView);
        // Two history entries give the shadow something to go back and forward through.
        web.pushEntryToHistory("http://h/1");
        web.pushEntryToHistory("http://h/2");
        for (String f : new String[] {"back", "forward", "reload"}) wwic("viewfunction?" + f);
        // Each viewfunction argument maps to exactly one goBack, goForward or reload on the
        // WebView.
        assertEquals("1 1 1", web.getGoBackInvocations() + " " + web.getGoForwardInvocations() + " " + web.getReloadInvocations());
        // Both close forms are tried on a freshly opened shop, since the previous pass closed it.
        for (String close : new String[] {"viewfunction?close", "web_close"}) {
            openShop();
            EngineLog log = new EngineLog();
            wwic(close);
            idle();
            assertTrue(log.since().endsWith(CLOSED));
        }
    }

    @Test
    public void shopRequestsReportPurchasesAndLoadResultsOrAlert() throws Exception {
        String host = serve();
        WebViewWithIAP iap = openShop();
        // These set strings point the purchase, gpoint, present and result requests at the local
        // server; the ids are used as the code expects.
        iap.setString(2, host + "coin.php?t=");
        iap.setString(4, host + "gpoint.php?t=");
        iap.setString(3, host + "present.php?t=");
        iap.setString(9, host + "result.php?code=");
        answers.put("/coin.php", "<r><code>0</code><message>m</message><furnish><cnt_type>3</cnt_type>"
            + "<cnt_id>41</cnt_id><cnt_num>2</cnt_num></furnish></r>");
        answers.put("/gpoint.php", "<r><code>0</code><result_url>done.php</result_url><stage_id>9</stage_id>"
            + "<avatar_id>5,6</avatar_id><item_id>8</item_id></r>");
        answers.put("/present.php", "<r><code>2</code></r>");
        answers.put("/restore.php", "<r><code>0</code></r>");
        EngineLog log = new EngineLog();
        wwic("web_purchase_coin?proID=c1&n=2");
        // The request runs off the main thread, so the test polls. A code 0 reply with one furnish
        // gives "&furnish=" + cnt_type:cnt_id:cnt_num, here 3:41:2, and one ItemBuyDidFinish 41 2
        // call.
        awaitLoad(host + "result.php?code=0&furnish=3:41:2");
        wwic("web_purchase_gpoint?proID=g1&n=3");
        // A gpoint reply's result_url is joined to the shop base and query prefix, followed by
        // result, stage_id, avatar_id and item_id; each comma-separated avatar id gets its own
        // engine call, and the item is reported with count 1.
        awaitLoad("http://h/done.php?c=1&result=0&stage_id=9&avatar_id=5,6&item_id=8");
        assertEquals("onWebViewWwicItemBuyDidFinish 41 2\nonWebViewWwicAvatarBuyDidFinish 5\n"
            + "onWebViewWwicAvatarBuyDidFinish 6\nonWebViewWwicItemBuyDidFinish 8 1\n", log.since().replaceAll("encryptCBC.*\n", ""));
        wwic("web_receive_present?proID=p1&n=4");
        awaitLoad(host + "result.php?code=2");
        iap.sendRequest(4, host + "restore.php");
        awaitLoad("http://h/restore_result.php?c=1&result=0");
        String sent = String.join(" ", asked);
        // The regex shows each request carries t=<digits> plus the link's n, that proID is not
        // sent, and that the restore request has no query.
        assertTrue(sent, sent.matches("GET /coin.php\\?t=\\d+&n=2 GET /gpoint.php\\?t=\\d+&n=3 GET /present.php\\?t=\\d+&n=4 GET /restore.php"));
        iap.setString(15, "Failed");
        answers.clear();
        // With answers empty the server returns 500, and the alert shows the text set under id 15.
        wwic("web_purchase_coin?proID=c1");
        Launch.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && "Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        log = new EngineLog();
        // Button -1 is DialogInterface.BUTTON_POSITIVE; pressing it closes the shop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        idle();
        assertEquals(CLOSED, log.since());
    }

    @Test
    public void auditionIsFetchedToTheCacheThenPlayed() throws Exception {
        String url = serve() + "a.mp3";
        WebViewWithIAP iap = openShop();
        answers.put("/a.mp3", "ID3");
        File file = new File(main.cacheDir, "a.mp3");
        // Registering a 1000 ms duration for the cache file lets the shadow MediaPlayer prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        EngineLog log = new EngineLog();
        // This call and the next two are each missing something: a plain name, a bgmID or a name;
        // none of them sends a request or logs an audition call.
        wwic("audition?bgmID=7&name=../a.mp3&url=" + url);
        wwic("audition?name=a.mp3&url=" + url);
        wwic("audition?bgmID=7&url=" + url);
        // Only this call is complete: the server's 3 bytes are saved as cacheDir/a.mp3 and played.
        wwic("audition?bgmID=7&name=a.mp3&loop&url=" + url + "?v=1");
        Launch.until(() -> iap.bgmPlayer != null);
        assertTrue(iap.bgmPlayer.isPlaying());
        assertEquals(3, file.length());
        // The name a.mp3 is already cached, so no request goes to the different URL, yet the
        // engine still gets audition 8.
        wwic("audition?bgmID=8&name=a.mp3&url=" + url + "x");
        assertEquals(List.of("GET /a.mp3?v=1"), asked);
        assertEquals("onWebViewWwicAuditionRequest 7\nonWebViewWwicAuditionRequest 8\n", log.since());
    }

    /**
     * Ids 11 and 12 supply the URL base and the first query parameter that the shop link
     * assertions expect.
     */
    private WebViewWithIAP openShop() throws Exception {
        WebViewWithIAP iap = Launch.iap(main);
        iap.setString(11, "http://h/");
        iap.setString(12, "c=1");
        main.openShopWebView("http://h/shop", false, null);
        idle();
        return iap;
    }

    private void shopData() throws Exception {
        main.getPurchase().addProductId("coin1", true);
        // One product, "coin1", with price "120"; together they make the "coin1:120|" post body.
        main.getPurchase().skuDetailsList = List.of(new SkuDetails("{\"price\":\"120\"}"));
    }

    private void wwic(String link) {
        go("wwic://" + link);
    }

    private void go(String url) {
        // Asserts the client intercepted the link (returned true) rather than letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, url));
    }

    private void loadError() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the failing URL and description are arbitrary.
        client.onReceivedError(main.webView, -2, "x", "http://h/e");
    }

    private String browsed() {
        // Runs the looper first, so a start that was posted there has already happened.
        idle();
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    private String posted() {
        return ((PostShadow) Shadow.extract(main.webView)).post;
    }

    private String loaded() {
        // String.valueOf turns a missing URL into "null", so the comparison gives a readable
        // failure instead of a crash.
        return String.valueOf(shadowOf(main.webView).getLastLoadedUrl());
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            asked.add(x.getRequestMethod() + " " + x.getRequestURI());
            String body = answers.get(x.getRequestURI().getPath());
            // A missing answer becomes the 4-byte text "null", sent with status 500.
            byte[] bytes = String.valueOf(body).getBytes();
            x.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitLoad(String url) throws Exception {
        // Polls until the URL loads; the assertEquals after it gives a clear message if polling
        // ends without a match.
        Launch.until(() -> url.equals(loaded()));
        assertEquals(url, loaded());
    }
}
