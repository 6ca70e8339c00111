/*
 * Static wrapper that gates every call to g behind bUseNoah. That flag starts false, so until it
 * is set the methods do nothing and the getters return false or null. connect sets mBannerSize
 * from the screen density before openBanner passes it on. setGUID stores the id so that sendGUID
 * can send it again later.
 */
package jp.co.brivonor.groovecoasterzero;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import jp.noahapps.sdk.g;

public class NoahManager {
	
	public static int mBannerSize = 100;
	public static boolean bUseNoah = false;
	public static int mRetryCount = 0;
	public static String mGUID = null;

	/**
	 * Gives the same result as isConnecting.
	 */
	public static boolean getOfferFlag()
	{
    	boolean ret = false;
    	if(bUseNoah)
    	{
    		ret = g.isConnect();
    	}
		return ret;
	}
	 
	public static void offer(final String tag)
	{
		if(bUseNoah && (tag != null))
			g.startOfferActivity(tag, 0);
	}
	 
	public static void connect(Activity act) 
	{
		if(bUseNoah)
		{
			mRetryCount = 0;
			
			DisplayMetrics metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Larger banner on very high density screens
			if(metrics.densityDpi >= 640.0F)
			{
				mBannerSize = 101;
			}
			else
			{
				mBannerSize = 100;
			}
			
			g.setDebugMode(false);
			String tag = "YOUR_NOAH_OFFER_ID";
			g.connect(act, "YOUR_NOAH_APP_ID", "YOUR_NOAH_APP_KEY",0, tag);
		}
	}
	
	public static boolean isConnecting()
	{
		boolean ret = false;
		if(bUseNoah)
		{
			ret = g.isConnect();
		}
		return ret;
	}
	
	
	
	public static void onPause()
	{
		if(bUseNoah)
			g.onPause();
	}
	
	public static View openBanner()
	{
		if(bUseNoah)
		{
			return g.getBanner(mBannerSize);
		}
		return null;
	}
	
	public static void closeBanner()
	{
		if(bUseNoah)
			g.closeBanner();
	}
	
	public static void commit()
	{
		if(bUseNoah)
		{
			mRetryCount = 0;
			g.commit("YOUR_NOAH_OFFER_ID");
		}
	}
	
	public static void setGUID(String guid)
	{
		if(bUseNoah)
		{
			mGUID = guid;
			sendGUID();
		}
	}
	
	/**
	 * Does nothing until setGUID has stored a non-null GUID while bUseNoah was true.
	 */
	public static void sendGUID()
	{
		if(bUseNoah)
			if(mGUID != null)
				g.setGUID(mGUID);
	}

}
