package jp.co.brivonor.groovecoasterzero;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.TokenEntry;

/**
 * Supplies the push token for registration and broadcasts it whenever it is refreshed.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
		
	public static String getToken() {
		FirebaseInstanceId fii = FirebaseInstanceId.getInstance();
		TokenEntry entry = fii.getTokenEntry();
		// When the stored entry is missing or out of date, a new token is requested first; the
		// old value, or null, is returned anyway.
		if (entry == null || entry.needsRefresh(fii.metadata.getAppVersionCode())) {
			fii.requestToken();
		}
		String token = (entry != null) ? entry.token : null;
		return token;
	}
	
	@Override
    public void onTokenRefresh() {
		String token = MyFirebaseInstanceIDService.getToken();
		
		Intent intent = new Intent();
		intent.putExtra("token", token);
	    intent.setAction("FCM_TOKEN");
	    getBaseContext().sendBroadcast(intent);
	}	
}
