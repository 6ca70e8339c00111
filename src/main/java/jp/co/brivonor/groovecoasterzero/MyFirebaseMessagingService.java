/*
 * Turns an incoming push message into a system notification that shows the app name as its title
 * and the message body as its text. Messages without a notification part are dropped. The only
 * difference between the two branches is the tap intent: an explicit intent to BootActivity when
 * JNILib.checkLoadLibrary is false, and a launcher-style intent that brings back the existing task
 * when it is true. Both branches create the channel on Android O and later before posting, and
 * both post with notification id 0, so each new message replaces the one shown before it.
 */
package jp.co.brivonor.groovecoasterzero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.message.NotificationParams;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
	    // When no notification part has been parsed yet but the payload carries one, it is
	    // built from the bundle so that the code below can read its body.
	    if (remoteMessage.notification == null && NotificationParams.isNotification(remoteMessage.bundle)) {
	        remoteMessage.notification = new RemoteMessage.Notification(remoteMessage.bundle, null);
	    }
	    //通知メッセージ取得
	    RemoteMessage.Notification notification = remoteMessage.notification;
	    // A data-only message has no text to show.
	    if (notification == null) {
	        return;
	    }
	    String message = notification.body;
        
		if(!JNILib.checkLoadLibrary()) {
			// An explicit component intent with no flags; it opens BootActivity when the
			// notification is tapped.
			Intent intent = new Intent(this, BootActivity.class);
	        int num = 777;
	        // FLAG_UPDATE_CURRENT means a PendingIntent for an equal intent is reused, with its
	        // extras updated rather than a second one created.
	        PendingIntent pi = PendingIntent.getActivity(this, num, intent,
	                        PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Context con = getApplicationContext();
	        Notification.Builder b;
	        // From Android O on, the builder needs the channel id; earlier versions use the
	        // builder with no channel.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		        String channelId = this.getString(R.string.default_notification_channel_id);
	            b = new Notification.Builder(con , channelId);
	        } else {
	            b = new Notification.Builder(con);
	        }
	        b.setContentIntent(pi);
			b.setSmallIcon(R.drawable.ic_notify);
			b.setTicker(getString(R.string.app_name));
			b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
			b.setContentTitle(getString(R.string.app_name));
			b.setContentText(message);
			b.setWhen(System.currentTimeMillis());
			// Sound and lights apply on versions before O; from O on, the channel's settings
			// govern instead.
			b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
			// Tapping the notification removes it as well as opening the activity.
			b.setAutoCancel(true);
	        b.setStyle(new Notification.BigTextStyle().bigText(message).
	        		setBigContentTitle(getString(R.string.app_name)));
	        
	        NotificationManager noman = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        // The channel is created before notify, using the same id as MainActivity; creating a
	        // channel again with the same values has no effect.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        	String channelId   = this.getString(R.string.default_notification_channel_id);
	        	String channelName = this.getString(R.string.default_notification_channel_name);

	        	int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        	NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
	        	mChannel.enableLights(true);
	        	mChannel.enableVibration(true);
	        	noman.createNotificationChannel(mChannel);
	        }
	        // The fixed id 0 means a new message replaces the one on screen instead of being
	        // added.
	        noman.notify(0, b.build());
	        
		} else {
			// MAIN with LAUNCHER and RESET_TASK_IF_NEEDED behaves like a launcher tap, bringing an
			// existing task to the front; NEW_TASK is needed because a service starts it.
			Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setClassName(this.getPackageName(), BootActivity.class.getName());
	        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
	
	        int num = 777;
	        PendingIntent pi = PendingIntent.getActivity(this, num, intent,
	                                            PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Context con = getApplicationContext();
	        Notification.Builder b;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		        String channelId = this.getString(R.string.default_notification_channel_id);
	            b = new Notification.Builder(con , channelId);
	        } else {
	            b = new Notification.Builder(con);
	        }
	        b.setContentIntent(pi);
			b.setSmallIcon(R.drawable.ic_notify);
			b.setTicker(getString(R.string.app_name));
			b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
			b.setContentTitle(getString(R.string.app_name));
			b.setContentText(message);
			b.setWhen(System.currentTimeMillis());
			b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
			b.setAutoCancel(true);
	        b.setStyle(new Notification.BigTextStyle().bigText(message).
	        		setBigContentTitle(getString(R.string.app_name)));
	        
	        NotificationManager noman = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        	String channelId   = this.getString(R.string.default_notification_channel_id);
	        	String channelName = this.getString(R.string.default_notification_channel_name);

	        	int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        	NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
	        	mChannel.enableLights(true);
	        	mChannel.enableVibration(true);
	        	noman.createNotificationChannel(mChannel);
	        }
	        noman.notify(0, b.build());
		}
	}
}
