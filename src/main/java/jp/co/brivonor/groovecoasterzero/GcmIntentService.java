/*
 * Turns an incoming push-message intent into a status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and reads the intent's action and its "message_type" extra. Only
 * when the type resolves to "gcm" and the extras bundle is non-empty does it build a notification
 * whose text is the "message" extra. Tapping the notification opens BootActivity or MainActivity,
 * depending on JNILib.checkLoadLibrary. Every post uses notification id 0, so a new message
 * replaces the one still shown.
 */
package jp.co.brivonor.groovecoasterzero;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} handles incoming GCM messages and posts a
 * notification for regular messages.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService()
	{
		// IntentService uses this string to name its worker thread.
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
        GoogleCloudMessaging.getInstance(this);
        
        // For any other action messageType stays null, so the "gcm" check below fails and nothing
        // is posted.
        String messageType = null;
        
        if("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
        {
        	messageType = intent.getStringExtra("message_type");
        	// A RECEIVE intent without a message_type extra counts as a regular "gcm" message.
        	if(messageType == null) messageType = "gcm";
        }

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular GCM messages are handled; any other type is ignored.
            if ("gcm".equals(messageType)) {
            	// Post notification of received message.
            	String uri = extras.getString("message");
            	// A missing "message" extra gives an empty text instead of null in the
            	// notification.
            	if(uri == null) uri = "";
            	
            	Intent notificationIntent;
            	// If the native library check fails, the tap goes to BootActivity; otherwise
            	// SINGLE_TOP lets a MainActivity already on top receive the intent instead of a
            	// new instance starting.
            	if( JNILib.checkLoadLibrary() == false )
            	{
            		notificationIntent = new Intent(this, BootActivity.class); 
            	}
            	else
            	{
            		notificationIntent = new Intent(this, MainActivity.class);
            		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	}
            	int reqCode = 777;
        		// The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        		// replaces its extras on each message.
        		PendingIntent contentIntent = PendingIntent.getActivity(this, reqCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        		
        		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id));
        		mBuilder.setContentIntent(contentIntent);
        		mBuilder.setSmallIcon(R.drawable.ic_notify);
        		mBuilder.setTicker(getString(R.string.app_name)); // ステータスバーの文言
        		mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
        					R.drawable.ic_launcher)); // ラージアイコン
        		mBuilder.setContentTitle( getString(R.string.app_name)); // 通知のタイトル
        		mBuilder.setContentText(uri);
        		long when = System.currentTimeMillis();
        		mBuilder.setWhen(when);
        		// Lights and sound use the device defaults; DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS, which turns the LED on.
        		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        		mBuilder.setAutoCancel(true);
          	
        		// The collapsed content text is a single line, so BigTextStyle shows the full
        		// message when the notification is expanded.
        		NotificationCompat.BigTextStyle mStyle = new NotificationCompat.BigTextStyle();
        		mStyle.bigText(uri);
        		mStyle.setBigContentTitle(getString(R.string.app_name));
        		
        		mBuilder.setStyle(mStyle);

        		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        		manager.notify(0, mBuilder.build());
        	
            }
        }
	}
}
