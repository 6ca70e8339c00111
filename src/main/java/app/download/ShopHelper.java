package app.download;

import android.content.DialogInterface;

import jp.co.brivonor.groovecoasterzero.WebViewWithIAP;

/**
 * The OK button of the alert shown when a shop request fails: it closes the shop.
 */
public class ShopHelper implements DialogInterface.OnClickListener {
    public final WebViewWithIAP iap;

    public ShopHelper(WebViewWithIAP iap) {
        this.iap = iap;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every click closes the shop on the helper's own activity, whichever button was pressed.
        iap.closeWebView(iap.activity);
    }
}
