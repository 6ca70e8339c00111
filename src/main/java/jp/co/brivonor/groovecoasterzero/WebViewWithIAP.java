/*
 * Connects an in-app shop web page to the game's native layer and to a billing client.
 * shouldOverrideUrlLoading intercepts "wwic" navigations and dispatchUri routes them by authority
 * to purchase, present, shop, audition and view-control handlers. Most handlers build a URL from
 * the strings set through setString, encrypt its query with the native encryptCBC, and then either
 * load it into the WebView or send it as a request. Only one request is tracked at a time: each
 * send cancels and replaces pendingTask and records requestType, which handleResponse uses to read
 * the XML reply, report bought content through notifyBuy and load a result page. setString must
 * fill baseUrl, commonParams and the prefixes before any URL is built, because String.format
 * writes a null field as the text "null".
 */
package jp.co.brivonor.groovecoasterzero;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.util.Base64;
import android.webkit.WebView;

import thirdparty.billing.client.api.BillingResult;
import c.a.a.a.ConsumeParams;
import c.a.a.a.ConsumeResponseListener;

import com.android.billingclient.api.Purchase;

import app.download.AuditionListener;
import app.download.DownloadTask;
import app.download.FileDownloadTask;
import app.download.HttpDownloadTask;
import app.download.ShopHelper;
import app.xml.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("DefaultLocale")
public class WebViewWithIAP {
	/**
	 * Each prefix below is joined directly to the values that follow it, with no separator added.
	 */
	public String purchaseUrlPrefix = null;
	public String coinUrlPrefix = null;
	public String presentUrlPrefix = null;
	public String gpointUrlPrefix = null;
	public String resultUrlPrefix = null;
	public String extraUrl = null;
	public String baseUrl = null;
	public String commonParams = null;
	public String alertMessage = null;
	public String purchaseExtra = null;
	public String proId = null;
	/**
	 * Set by each send: 1 before the billing flow, 2 for coin and gpoint, 5 for presents, 7 for
	 * consumed-purchase receipts; handleResponse treats 4 differently from every other value.
	 */
	public int requestType = 0;
	/**
	 * Holds at most one audition player; playAudition and closeWebView stop and release it.
	 */
	public MediaPlayer bgmPlayer = null;

    public TunePurchase purchaseListener = new TunePurchase() {
    	
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
			if(billingResult.a == 0 ) {
				if (purchases != null) {
					// In this query callback the method returns after the first purchased entry,
					// so later entries are only consumed by a later query.
					for(Purchase purchase: purchases) {
						// a raw state of 4 means pending (2), anything else counts as purchased (1)
						int purchaseSt = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
						if (purchaseSt == 1) {
							String purchaseToken = purchase.a();
							// The exception escapes the callback and ends the loop early.
							if (purchaseToken == null) {
								throw new IllegalArgumentException("Purchase token must be set");
							}
							ConsumeParams params = new ConsumeParams();
							params.a = purchaseToken;
							
							final Purchase p = purchase;
							// Consuming is asynchronous, and the receipt is only sent if the
							// consume callback also reports 0.
							billingClient.a(params,new ConsumeResponseListener() {
								@Override
								public void a(BillingResult result,
										String message) {
									if (result.a == 0) {
										
										String purchaseItemInfos = p.a;
										// Base64.DEFAULT inserts a line break every 76 output
										// characters, and that output goes into the body
										// unchanged.
										byte[] receiptBytes = Base64.encode(purchaseItemInfos.getBytes(), Base64.DEFAULT);
										String receiptInfos = String.format("%s&%s", p.b, new String(receiptBytes));
										String buyId = p.c.optString("orderId");
										// The order id and the first entry of p.b() form the
										// request URL; encryptURL then encrypts its query part.
										String buyIdStr = String.format("%s%s&%s", purchaseUrlPrefix, buyId, p.b().get(0));
										String receipt = purchaseItemInfos;
										String receiptBase64 = new String(receiptBytes);
										// startRequest cancels any pending task, so when several
										// consumes finish, each new receipt request replaces the
										// previous one.
										startRequest(WebViewWithIAP.this,  7, encryptURL(buyIdStr) , receiptInfos);
									}
								}});
							return;
						}
					}
				}
			}
		}
    
		@Override
		public void onPurchasesUpdated(BillingResult billingResult,
				List<Purchase> purchases) {
			// While the shop view is closed, updates are ignored and the purchases stay unconsumed
			// until checkPurchase queries them again.
			if (!JNILib.isShopWebViewOpen()) {
				return;
			}
			
			if(billingResult.a == 0 ) {
				if (purchases != null) {
					// Unlike the query callback, this loop has no return, so every purchased entry
					// is consumed.
					for(Purchase purchase: purchases) {
						// a raw state of 4 means pending (2), anything else counts as purchased (1)
						int purchaseSt = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
						if (purchaseSt == 1) {
							String purchaseToken = purchase.a();
							if (purchaseToken == null) {
								throw new IllegalArgumentException("Purchase token must be set");
							}
							ConsumeParams params = new ConsumeParams();
							params.a = purchaseToken;
							
							final Purchase p = purchase;
							billingClient.a(params,new ConsumeResponseListener() {
								@Override
								public void a(BillingResult result,
										String message) {
									if (result.a == 0) {
										String purchaseItemInfos = p.a;
										byte[] receiptBytes = Base64.encode(purchaseItemInfos.getBytes(), Base64.DEFAULT);
										String receiptInfos = String.format("%s&%s", p.b, new String(receiptBytes));
										String buyId = p.c.optString("orderId");
										String buyIdStr = String.format("%s%s&%s", purchaseUrlPrefix, buyId, p.b().get(0));
										String receipt = purchaseItemInfos;
										String receiptBase64 = new String(receiptBytes);
										
										startRequest(WebViewWithIAP.this,  7, encryptURL(buyIdStr) , receiptInfos);
									}
								}});
						}
					}
				}
			}
		}
    };

	/**
	 * Native cipher that encryptURL and the openShop methods apply to query strings.
	 */
	public static native String encryptCBC(String src);

	public static native String decryptCBC(String src);

	public static native int getItemNun(int furnishId);

	public static native String stringEncodedWithBase64(String src);
	
	/**
	 * The single in-flight request; onFinish reads the response from its data field.
	 */
	public HttpDownloadTask pendingTask = null;
	
	public DownloadTask.DownloadListener taskCallback = new DownloadTask.DownloadListener() {
		
		@Override
		public void onStart() {
		}
		
		@Override
		public void onProgress(Void... progress) {
		}
		
		@Override
		public void onFinish(Boolean result) {
			
			// onFinish reads the current pendingTask, which may be a newer task than the one that
			// just finished.
			if(result && WebViewWithIAP.this.pendingTask != null) {
				try {
					
					WebViewWithIAP.handleResponse(WebViewWithIAP.this, WebViewWithIAP.this.pendingTask.data);
					
				} catch (Exception e) {
					// Parse or format errors from handleResponse end up here, and no alert is
					// shown.
					e.printStackTrace();
				}
				return;
			}
			
			// Shows alertMessage (kind 15) with an OK button handled by ShopHelper.
			new AlertDialog.Builder(WebViewWithIAP.this.activity).setMessage(WebViewWithIAP.this.alertMessage).setPositiveButton(android.R.string.ok, new ShopHelper(WebViewWithIAP.this)).create().show();
		}
		
		@Override
		public void onCancel() {
		}
	};
	
	public MainActivity activity = null;
	public DocumentBuilder documentBuilder = null;

	public WebViewWithIAP(MainActivity activity) {
		this.activity = activity;

		try {
			// If this fails, documentBuilder stays null, parsing in handleResponse throws inside
			// its try, and the response is ignored.
			this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like sendRequest but also gives the task a body; static so billing callbacks can call
	 * it with the outer instance.
	 */
	public static void startRequest(WebViewWithIAP iap, int requestType, String url, String body) {
		iap.requestType = requestType;
		
		if(iap.pendingTask != null) {
			iap.pendingTask.cancel(true);
		}
		
		iap.pendingTask = new HttpDownloadTask(url, body);
		iap.pendingTask.listener = iap.taskCallback;
		
		iap.pendingTask.execute();
	}
	
	public final void sendRequest(int requestType, String url) {
		this.requestType = requestType;
		
		if(this.pendingTask != null) {
			this.pendingTask.cancel(true);
		}
		
		this.pendingTask = new HttpDownloadTask(url);
		this.pendingTask.listener = this.taskCallback;
		
		this.pendingTask.execute();
	}

	public static void handleResponse(WebViewWithIAP iap, byte[] data) {
		Document document = null;

		try {
			// Removing line breaks and tabs stops whitespace text nodes from appearing between
			// elements, so each child node is an element and getFirstChild() returns its text.
			String xml = new String(data).replaceAll("\n|\r\n|\r|\u0085|\u2028|\u2029|\t", "");
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());

			document = iap.documentBuilder.parse(bais);
		} catch (Exception e) {
			document = null;
		}

		if (document != null) {
			StringBuffer resultBuffer = new StringBuffer();
			StringBuffer furnishBuffer = new StringBuffer();
			NodeList nodes = document.getDocumentElement().getChildNodes();
			int resultCode = -1;
			int i;

			switch (iap.requestType) {
			// Restore replies only pass their code on; with baseUrl B, commonParams P and code 0
			// the page is "Brestore_result.php?P&result=0", with the query encrypted.
			case 4:
				resultCode = XmlHelper.getInt(nodes, "code", -1);
				String restoreUrl = String.format("%srestore_result.php?%s&result=%d", iap.baseUrl, iap.commonParams, resultCode);
				iap.loadView(iap.activity.webView, iap.encryptURL(restoreUrl), null);
				break;
			default:
				NodeList purchase_detail = null;
				String resultUrl = null;
				String urlStr = null;

				// Example: children code 0, coin 50 and a furnish of type 3, id 7, num 2 give
				// resultCode 0 and resultBuffer "coin=50&furnish=3:7:2".
				for (i = 0; i < nodes.getLength(); ++i) {
					Node currentNode = nodes.item(i);

					if (currentNode.getNodeName().equals("code")) {
						// A non-numeric code throws NumberFormatException, and an empty element
						// gives a null first child; both propagate to onFinish's catch.
						resultCode = Integer.parseInt(currentNode.getFirstChild().getNodeValue());
					} else if (!currentNode.getNodeName().equals("message")) {
						if (currentNode.getNodeName().equals("furnish")) {
							purchase_detail = currentNode.getChildNodes();

							int resultType = XmlHelper.getInt(purchase_detail, "cnt_type", 0);
							int resultId = XmlHelper.getInt(purchase_detail, "cnt_id", 0);
							int resultNum = XmlHelper.getInt(purchase_detail, "cnt_num", 0);

							// The first furnish adds the "furnish=" key and each later one adds
							// ",type:id:num".
							furnishBuffer
									.append(furnishBuffer.length() > 0 ? String.format(",%d:%d:%d", resultType, resultId, resultNum) : String.format("furnish=%d:%d:%d", resultType, resultId, resultNum));
							
							// Furnish entries are reported immediately, whatever the result code
							// is.
							iap.notifyBuy(resultType, resultId, resultNum);
						} else if (currentNode.getNodeName().equals("result_url")) {
							resultUrl = currentNode.getFirstChild().getNodeValue();
						} else {
							if (resultBuffer.length() > 0)
								resultBuffer.append("&");
							resultBuffer.append(String.format("%s=%s", currentNode.getNodeName(), currentNode.getFirstChild().getNodeValue()));
						}
					}
				}

				if (furnishBuffer.length() > 0) {
					resultBuffer.append("&");
					resultBuffer.append(furnishBuffer.toString());
				}

				// A result_url of five or more characters, such as "done.php", gives
				// "Bdone.php?P&result=0&coin=50"; otherwise the code and buffer follow
				// resultUrlPrefix directly, e.g. "R0coin=50".
				if ((resultUrl != null) && (resultUrl.length() >= 5))
					urlStr = String.format("%s%s?%s&result=%d&%s", iap.baseUrl, resultUrl, iap.commonParams, resultCode, resultBuffer);
				else {
					urlStr = String.format("%s%d%s", iap.resultUrlPrefix, resultCode, resultBuffer);
				}

				urlStr = iap.encryptURL(urlStr);

				// Only code 0 grants content: 1 stage, 2 avatar, 3 item.
				if (resultCode == 0) {
					int resultType = XmlHelper.getInt(nodes, "cnt_type", 0);
					int resultId = XmlHelper.getInt(nodes, "cnt_id", 0);
					int resultNum = XmlHelper.getInt(nodes, "num", 0);

					// content types: 1 = stage, 2 = avatar, 3 = item
					Node stageId = XmlHelper.findNode(nodes, "stage_id");
					// A comma list such as "3,5" sends notifyBuy(1,3,1) and (1,5,1). Splitting a
					// non-empty value always yields at least one entry, so once the node exists
					// the cnt_type fallback does not run.
					String[] stageIdArray = stageId != null ? stageId.getFirstChild().getNodeValue().split(",") : null;
					if ((stageIdArray != null) && (stageIdArray.length > 0))
						for (String stage : stageIdArray)
							iap.notifyBuy(1, Integer.parseInt(stage), 1);
					else if (resultType == 1) {
						iap.notifyBuy(resultType, resultId, 1);
					}

					Node avatarId = XmlHelper.findNode(nodes, "avatar_id");
					String[] avatarIdArray = avatarId != null ? avatarId.getFirstChild().getNodeValue().split(",") : null;
					if ((avatarIdArray != null) && (avatarIdArray.length > 0))
						for (String avatar : avatarIdArray)
							iap.notifyBuy(2, Integer.parseInt(avatar), 1);
					else if (resultType == 2) {
						iap.notifyBuy(resultType, resultId, 1);
					}
					
					Node itemId = XmlHelper.findNode(nodes, "item_id");
					String[] itemIdArray = itemId != null ? itemId.getFirstChild().getNodeValue().split(",") : null;
					if ((itemIdArray != null) && (itemIdArray.length > 0))
						for (String item : itemIdArray)
							iap.notifyBuy(3, Integer.parseInt(item), 1);
					else if (resultType == 3) {
						// Only the item fallback passes the "num" count; every other grant uses 1.
						iap.notifyBuy(resultType, resultId, resultNum);
					}
				}
				
				// The result page loads for every reply other than a restore, failures included.
				iap.loadView(iap.activity.webView, urlStr, null);
			}
		}
	}
	
	/**
	 * For duplicate keys the last value wins; query must not be null.
	 */
	public static Map<String, String> parseQuery(String query) {
		String[] keyValues = query.split("&");
		HashMap<String,String> result = new HashMap<String,String>();
		for(String str : keyValues) {
			// Only the first '=' splits; a parameter without one gets an empty value.
			String[] kv = str.split("=", 2);
			result.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return result;
	}
	
	/**
	 * Drops each pair whose key equals targetKey and keeps the others in order, e.g.
	 * "proID=x&uid=9" gives "uid=9"; returns null when nothing remains or the input is null.
	 */
	public static String removeParam(String url, String targetKey) {
		try {
			StringBuffer buffer = new StringBuffer();
			String[] keyValues = url.split("&");
			for(String keyValue : keyValues) {
				String[] kv = keyValue.split("=");
				if(!kv[0].equals(targetKey)) {
					if(buffer.length() > 0) {
						buffer.append("&");
					}
					buffer.append(keyValue);
				}
			}
			if(buffer.length()>0) {
				return buffer.toString();
			}
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * The native side is notified before the activity closes the view.
	 */
	public void closeWebView(MainActivity a)
	{
		if(bgmPlayer!=null) {
			bgmPlayer.stop();
			bgmPlayer.release();
			bgmPlayer=null;
		}
		
		JNILib.onWebViewWwicViewWillClose();
		
		a.closeWebView();
	}

	/**
	 * Non-null postData is sent as a POST through postUrl; otherwise the URL is loaded with GET.
	 */
	public final void loadView(WebView v, String url, byte[] postData) {
		if (postData != null)
			v.postUrl(url, postData);
		else
			v.loadUrl(url);
	}

	/**
	 * Only the query is replaced, by its encryptCBC form; scheme, authority and path are kept, and
	 * the fragment is dropped. The five-argument URI constructor quotes any characters that are
	 * not legal in a query. A URL with no query, or one that cannot be parsed, is returned
	 * unchanged.
	 */
	public String encryptURL(String url) {
		URI uri = null;
		try {
			uri = new URI(url);
			String q = uri.getQuery();
			if (q != null) {
				URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), encryptCBC(q), null);
				return newUri.toString();
			}
		} catch (URISyntaxException e) {
			uri = null;
		}

		return url;
	}

	public final void handleRestore(WebView v) {
		// Reports result 1 directly, with no server request.
		String urlStr = String.format("%srestore_result.php?%s&result=%d", this.baseUrl, this.commonParams, 1);
		loadView(v, encryptURL(urlStr), null);
	}

	public final void handleNoah() {
		
	}

	public final void openStore(MainActivity a, String query) {
		
		Map<String, String> parms = WebViewWithIAP.parseQuery(query);
		String storeUrl = parms.get("url");
		if (storeUrl != null) a.toBrowser(storeUrl, false);
		
	}
	
	public final void closeFromWeb(MainActivity a)
	{
		closeWebView(a);
	}
	
	/**
	 * proId holds the query without its proID pair, not the product id.
	 */
	public final void purchaseCoin(String query) {
		
		if(query == null) {
			return ;
		}
		
		this.proId = removeParam(query, "proID");

		// The mask keeps the low 32 bits of the clock as a non-negative stamp; e.g. query
		// "proID=x&n=3" gives coinUrlPrefix + stamp + "&n=3".
		String str = String.format("%s%d&%s", coinUrlPrefix, (System.currentTimeMillis() & 0xFFFFFFFFL), proId == null? "" : proId);
		sendRequest(2, encryptURL(str));
	}
	
	public final void purchaseGpoint(String query) {
		
		if(query == null) {
			return ;
		}
		
		this.proId = removeParam(query, "proID");

		String str = String.format("%s%d&%s", gpointUrlPrefix, (System.currentTimeMillis() & 0xFFFFFFFFL), proId == null? "" : proId);
		sendRequest(2, encryptURL(str));
	}
	
	
	public final void purchaseMoney(MainActivity a, String query) {
		if(query == null) {
			return ;
		}
		
		// The proID value is used as a preference key; on first use the remaining parameters are
		// stored under it, and later calls reuse the stored string.
		proId = removeParam(query, "proID");
		Map<String, String> parameters = WebViewWithIAP.parseQuery(query);

		try {
			String str = (String) parameters.get("proID");
			if(str == null) {
				// A missing proID ends the method through the catch below, so no purchase flow
				// starts.
				throw new NullPointerException("proID is null.");
			}
			
			String savedProdIdKey = str;
			
			String savedProdId = TunePreferences.userPreferencesGetString(savedProdIdKey);
			if(savedProdId.isEmpty() || savedProdId.length() <= 0) {
				TunePreferences.userPreferencesSetString(savedProdIdKey, proId);
			} else {
				proId = new String(savedProdId);
			}
			
			requestType= 1;
			String pu = purchaseExtra;
			// The product id is lower-cased, and purchaseExtra is passed with it.
			purchaseListener.requestInAppPurchaseFlow(a, str.toLowerCase(), pu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void receivePresent(String query) {
		// A null query is tolerated here because removeParam catches the failure and returns null,
		// which becomes "".
		this.proId = removeParam(query, "proID");

		String str = String.format("%s%d&%s", presentUrlPrefix, (System.currentTimeMillis() & 0xFFFFFFFFL), proId == null? "" : proId);
		sendRequest(5, encryptURL(str));
	}

	public final void openShop(WebView v, String page, String query) {
		// Here the whole commonParams&query string is encrypted and appended after "?", unlike
		// encryptURL; with authority "web_shop" the page is baseUrl + "web_shop.php?" +
		// ciphertext.
		String encrypted = encryptCBC(String.format("%s&%s", this.commonParams, query));
		String url = String.format("%s%s.php?%s", this.baseUrl, page, encrypted);
		String postString = purchaseListener.getShopPostData();
		loadView(v, url, postString == null ? null : postString.getBytes());
	}

	/**
	 * Same construction as openShop.
	 */
	public final void openShopDetail(WebView v, String page, String query) {
		String encrypted = encryptCBC(String.format("%s&%s", this.commonParams, query));
		String url = String.format("%s%s.php?%s", this.baseUrl, page, encrypted);
		String postString = purchaseListener.getShopPostData();
		loadView(v, url, postString == null ? null : postString.getBytes());
	}

	/**
	 * Same construction as openShop.
	 */
	public final void openShopResult(WebView v, String page, String query) {
		String encrypted = encryptCBC(String.format("%s&%s", this.commonParams, query));
		String url = String.format("%s%s.php?%s", this.baseUrl, page, encrypted);
		String postString = purchaseListener.getShopPostData();
		loadView(v, url, postString == null ? null : postString.getBytes());
	}
	
	public final void playAudition(int id, File f)
	{
		JNILib.onWebViewWwicAuditionRequest(id);

		if(bgmPlayer!=null)
		{
			bgmPlayer.stop();
			bgmPlayer.release();
			bgmPlayer = null;
		}
		
		// prepare() blocks until the file is ready; if it throws, bgmPlayer stays set but does not
		// play.
		bgmPlayer = new MediaPlayer();
    	try
    	{
        	bgmPlayer.setDataSource(f.toString());
        	bgmPlayer.prepare();
			bgmPlayer.start();
    	}catch(Throwable e)
    	{
    		e.printStackTrace();
    	}
	}
	
	public final void handleAudition(MainActivity a,String query)
	{
		Map<String, String> parms = WebViewWithIAP.parseQuery(query);
		String urlStr = parms.get("url");
		String name   = parms.get("name");
		String bgmId  = parms.get("bgmID");

		// Nothing happens without bgmID and name; a non-numeric bgmID throws from parseInt.
		if(bgmId==null || name==null)
		{
			return;
		}
				
		int id = Integer.parseInt(bgmId);
		File file = new File(a.cacheDir, name);
		
		// Rejects names that resolve outside cacheDir, such as "../x".
		if(!isInsideDir(new File(a.cacheDir, "."), file))
		{
			return;
		}
		
		if(file.exists())
		{
			playAudition(id, file);
		}else
		{
			if(urlStr==null)
			{
				return;
			}
	
			// The file is downloaded into the cache and then handed to AuditionListener with the
			// id and file.
			FileDownloadTask task = new FileDownloadTask(urlStr, file, false);
	
			task.listener = new AuditionListener(this, id, file);
			
			task.execute();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks. The appended separator keeps "/cache2/f" from
	 * matching "/cache", and the directory itself (name ".") fails the check.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Runs a purchase query, whose callback consumes at most one purchased entry.
	 */
	public void checkPurchase()	{
		if(purchaseListener != null) {
			purchaseListener.queryPurchase();
		}
	}
	
	/**
	 * Only types 2 and 3 reach the native side; type 1 and others fall to the default branch.
	 */
	public final void notifyBuy(int type, int id, int num)
	{
		switch(type)
		{
		case 2:
			JNILib.onWebViewWwicAvatarBuyDidFinish(id);
			break;
		case 3:
			JNILib.onWebViewWwicItemBuyDidFinish(id, num);
			break;
		default:
			break;
		}
	}

	/**
	 * Unknown authorities are ignored; for viewfunction the whole query is the command name.
	 */
	public final void dispatchUri(MainActivity a, WebView v, URI u) {
		String authority = u.getAuthority();
		String query = u.getQuery();

		if (authority.equals("web_purchase_money")) {
			purchaseMoney(a, query);
		} else if (authority.equals("web_purchase_coin")) {
			purchaseCoin(query);
		} else if (authority.equals("web_receive_present")) {
			receivePresent(query);
		} else if (authority.equals("web_purchase_gpoint")) {
				purchaseGpoint(query);
		} else if(authority.equals("web_shop")) {
			openShop(v, authority, query);
		} else if(authority.equals("web_shop_detail")) {
			openShopDetail(v, authority, query);
		} else if(authority.equals("web_shop_result")) {
			openShopResult(v, authority, query);
		} else if(authority.equals("web_close")) {
			closeFromWeb(a);
		} else if(authority.equals("restore")) {
			handleRestore(v);
		} else if(authority.equals("store")) {
			openStore(a,query);
		} else if (authority.equals("viewfunction")) {
			if (query.equals("close")) { 
				closeWebView(a);
			} else if (query.equals("back")) {
				if (v.canGoBack()) {
					v.goBack();
				}
			} else if (query.equals("forward")) {
				if (v.canGoForward()) {
					v.goForward();
				}
			} else if (query.equals("reload")) {
				v.reload();
			}
		} else if(authority.equals("audition")) {
			handleAudition(a,query);
		} else if(authority.equals("noah")) {
			handleNoah();
		}
	}

	/**
	 * Chooses the bundled error page by device language only; the error details are not used.
	 */
	public void onReceivedError(MainActivity a, WebView v, int err, String desc, String furl) {
		String lang = Locale.getDefault().getLanguage();
		String path;

		if (lang.compareTo(Locale.JAPANESE.getLanguage()) == 0)
			path = "file:///android_asset/html/error_jp.html";
		else {
			path = "file:///android_asset/html/error_en.html";
		}

		v.loadUrl(path);
	}

	/**
	 * Returning true stops the WebView from loading the URL itself.
	 */
	public synchronized boolean shouldOverrideUrlLoading(MainActivity a, WebView v, String url) {
		boolean bHandled = false;
		URI u = null;

		try {
			u = new URI(url);
		} catch (URISyntaxException e) {
			u = null;
			e.printStackTrace();
		}

		// URLs that cannot be parsed are blocked.
		if (u == null) {
			return true;
		}

		String scheme = u.getScheme();
		String path = u.getPath();

		// A "/Back" path closes the view whatever the scheme is.
		if ("/Back".equals(path)) {
			closeWebView(a);
			bHandled = true;
		} else if (scheme != null) {
			if (scheme.equals("wwic")) {
				dispatchUri(a, v, u);
				bHandled = true;
			} else if (scheme.equals("safari")) {
				String SafariUrl = url.substring(7);
				a.toBrowser(SafariUrl, false);
				bHandled = true;
			}
		} else {
			// URLs with no scheme are blocked; any other scheme returns false and loads normally.
			bHandled = true;
		}

		return bHandled;
	}

	/**
	 * Kinds 0, 5–8, 13, 14 and 16 are accepted and ignored.
	 */
	public void setString(int kind, String value) {
		switch (kind) {
		case 0:
			break;
		case 1:
			this.purchaseUrlPrefix = value;
			break;
		case 2:
			this.coinUrlPrefix = value;
			break;
		case 3:
			this.presentUrlPrefix = value;
			break;
		case 4:
			this.gpointUrlPrefix = value;
			break;
		case 8:
			break;
		case 9:
			this.resultUrlPrefix = value;
			break;
		case 10:
			this.extraUrl = value;
			break;
		case 11:
			this.baseUrl = value;
			break;
		case 12:
			this.commonParams = value;
			break;
			
		case 5:
		case 6:
		case 7:
		case 13:
		case 14:
		case 16:
			break;
		case 15:
			this.alertMessage = value;
			break;
		case 17:
			this.purchaseExtra = value;
		default:
			break;
		}
	}
}
