package jp.co.brivonor.groovecoasterzero;

import android.content.Intent;

import c.b.b.c.a0;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Supplies the push token for registration and broadcasts it whenever it is refreshed.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
		
	public static String getToken() {
		FirebaseInstanceId fii = FirebaseInstanceId.getInstance();
		a0 fid = fii.g();
		// When the stored entry is missing or fii's check says it is out of date, fii.c() is
		// called first; the old value, or null, is returned anyway.
		if (fid == null || fid.b(fii.f.b())) {
			fii.c();
		}
		String token = (fid != null) ? fid.c : null;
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
