/*
 * Runs the main screen on top of JNIActivity and serves as the Java side that native code calls
 * into. onCreate hands this instance to native code, registers the headset receiver, starts the
 * purchase listener and microphone monitor, checks Play services and asks for storage and
 * microphone permissions. onPause and onResume pause or resume the background music held by mIAP
 * and the microphone, and onDrawFrame passes microphone levels to native code each frame. An
 * embedded web view opens in one of two modes kept in webViewMode: mode 1 sends URL loads, errors
 * and closing through JNILib, and mode 2 sends them to mIAP for the shop, so the open methods set
 * the mode before calling openWebView.
 */
package jp.co.brivonor.groovecoasterzero;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import permissions.dispatcher.PermissionUtils;

import app.download.AudioMonitor;
import app.download.DownloadAdapter;
import app.download.Permissions;
import app.download.dialog.CancelListener;
import app.download.dialog.DownloadBaseHelper;
import app.download.dialog.ExitDialogFragment;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends JNIActivity implements ExitDialogFragment.Listener {

	/**
	 * Matches only headset plug broadcasts; it is static, so every instance of this activity
	 * registers with the same filter.
	 */
	public static IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

	/**
	 * A single static receiver is shared by all instances; onCreate registers it and onDestroy
	 * unregisters it, and both skip that step under the same shouldFinish condition.
	 */
	public static BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
	    		// An extra of 1 is reported as plugged in; any other value, or a missing extra
	    		// (read as 0), is reported as unplugged.
	    		JNILib.onReceiveActionHeadsetPlug(intent.getIntExtra("state", 0) == 1);
	    	}
	    }
	};
	/**
	 * Created in onCreate; onPause, onResume and micActionRequest switch recording on and off,
	 * onDrawFrame reads its recorderTask each frame, and onDestroy stops it and drops it.
	 */
	public AudioMonitor micRecorder = null;
	
	/**
	 * onCreate calls this with this activity and onDestroy calls it with null, which marks the
	 * span during which native code holds this instance.
	 */
	public native static void setInstanceToJNI(MainActivity ac);
	/**
	 * dispatchKeyEvent calls this with 0 on a back press when no web view is showing; a nonzero
	 * result opens the exit dialog.
	 */
	public native static int onDispatchBackKeyEvent(int key);

	/**
	 * Owns the purchase listener and the background music player; onPause, onResume and onDestroy
	 * read and clear these fields directly, and onDestroy sets mIAP itself to null.
	 */
	private WebViewWithIAP mIAP = new WebViewWithIAP(this);
	public TuneConnect mNetwork = new TuneConnect();
	
	/**
	 * Builds a query of app version, device uid, vid, push token, device model and OS release,
	 * encrypts it with WebViewWithIAP.encryptCBC and appends it after "?" to phpURL. The result
	 * comes back through TuneConnect.onConnectionResult. When getToken has no stored entry it
	 * returns null, and String.format then writes the text "null" for that field.
	 */
	public void connectionRegister(String phpURL, String appVer, String vid, String deviceUid)
	{
		// Uses a new TuneConnect rather than mNetwork, because each TuneConnect request first
		// cancels whatever task that instance is running.
		TuneConnect connect = new TuneConnect();
		String url_get = String.format("%s?%s", phpURL,
				WebViewWithIAP.encryptCBC(String.format("appversion=%s&deviceuid=%s&vid=%s&registration_id=%s&devicemodel=%s&deviceversion=%s",
						appVer, deviceUid, vid, MyFirebaseInstanceIDService.getToken(), Build.MODEL, Build.VERSION.RELEASE)));
		connect.connectionGET(url_get);
	}
    
	/**
	 * Set in onCreate with request code 9000, so onActivityResult can recognise the result of the
	 * Play services error dialog.
	 */
	public DownloadBaseHelper dialogRequest = null;
    /**
     * Request code for both permission requests made in onCreate; onRequestPermissionsResult
     * handles it.
     */
    public static final int REQUEST_MENU = 0;
    /**
     * RESULT_FIRST_USER is 1, so this is 2; onActivityResult finishes on it and the exit dialog
     * sets it.
     */
    public static final int RESULT_EXIT = RESULT_FIRST_USER + 1;
    public static final int RESULT_ERROR = RESULT_FIRST_USER;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the value is set before the base class starts its own
		// setup.
		JNILib.setPublisherType(0);
	    
		super.onCreate(savedInstanceState);

		// An early finish skips registering the receiver and starting the purchase listener;
		// onDestroy checks the same flag so it does not undo setup that never happened.
		if(GameApplication.shouldFinish){
			finish();
			return;
		}

		setInstanceToJNI(this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//画面復帰時とかにスリープしないようにする
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);;
		// Registered once for each activity created; onDestroy unregisters it.
		this.registerReceiver(receiver, intentFilter);
		
		// Started here and disposed in onDestroy; getPurchase and openShopWebView read it in
		// between.
		mIAP.purchaseListener.start(this);
		
		micRecorder = new AudioMonitor();
		
		//バージョン判定
		dialogRequest = new DownloadAdapter();
		dialogRequest.requestCode = 9000;
		int status = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(this);
        // A nonzero status means the availability check failed. If it is user-recoverable,
        // a dialog is shown, with SERVICE_UPDATING replacing the status while Play services may be
        // updating; otherwise the activity closes.
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtilLight.isUserRecoverableError(status)) {
            	int requestCode = dialogRequest.requestCode;
            	CancelListener cancelListener = new CancelListener(dialogRequest, this);
            	int errorCode = GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(this, status) ? ConnectionResult.SERVICE_UPDATING : status;
            	// The dialog's outcome returns through onActivityResult with requestCode 9000,
            	// where any result other than RESULT_OK finishes the activity.
            	GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, requestCode, cancelListener).show();
            } else {
                this.finish();
            }
        }
		
        // Oreo以上向け、デフォルト通知チャンネルの作成
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // MyFirebaseMessagingService uses the same channel id when it posts notifications.
            String channelId   = this.getString(R.string.default_notification_channel_id);
            String channelName = this.getString(R.string.default_notification_channel_name);
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
		
		// Set at the start so that a caller waiting for a result gets RESULT_EXIT unless something
		// changes it later.
		this.setResult(RESULT_EXIT);
		
		//アドレスバーとステータスバー消す
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
        // Marshmallow 以降 の場合(MinSDKをMarshmallow以下に下げるのであれば必要)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // アプリ起動時にダウンロードとマイクのパーミッションを監視しに行く
            String[] need_permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
            // Collects only the permissions that are not yet granted; null entries are skipped.
            ArrayList<String> permissions_ect = new ArrayList<>();
            for (int i = 0; i < need_permissions.length; i++) {
                String need_permission = need_permissions[i];
                if (null == need_permission) {
                    continue;
                }

                boolean granted = (ContextCompat.checkSelfPermission(MainActivity.this, need_permission) == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    continue;
                }

                permissions_ect.add(need_permission);
            }

            // No request is made when the list is empty, for example when both permissions are
            // already granted.
            if (permissions_ect.size() != 0) {
                String[] permissions_request = permissions_ect.toArray(new String[permissions_ect.size()]);
                ActivityCompat.requestPermissions(MainActivity.this, permissions_request, REQUEST_MENU);
            }
            // If storage is still not granted and the platform asks for no rationale, storage
            // alone is requested again with the same code, so onRequestPermissionsResult can run
            // once for each request.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                boolean ignore = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ignore = true;
                    }
                }
                if(!ignore){
                    ActivityCompat.requestPermissions(
                            MainActivity.this ,
                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            REQUEST_MENU
                    );
                }
            }
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // PermissionUtils.verifyPermissions is true only when every result is granted. For
        // REQUEST_MENU this leads to downloadApk, and for request code 1 it leads to needMicCtrl.
        if(requestCode == REQUEST_MENU){
            boolean granted = PermissionUtils.verifyPermissions(grantResults);
            if(granted){
                downloadApk();
                return;
            }

            // パーミッション未許可。 為再次確認其他權限
            for (String permission : Permissions.storagePermissions) {
                boolean showAlert = false;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(shouldShowRequestPermissionRationale(permission))
                        showAlert = true;
                }

                if(showAlert) {
                   break;
                }
            }
        }else if(requestCode == 1){
            if(PermissionUtils.verifyPermissions(grantResults)){
                needMicCtrl();
            }
        }
    }

	/**
	 * Returns 1 if the package lookup fails.
	 */
	public int getVersionCode(){
		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();

		int versionCode = 1;
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = pi.versionCode;				
		} catch (NameNotFoundException e) {
		}		
		return versionCode;
	}
	/**
	 * onRequestPermissionsResult calls these hooks after the matching permissions are granted;
	 * both are empty here.
	 */
	public void downloadApk() {}
	public void needMicCtrl() {}

	/**
	 * Returns an empty name if the package lookup fails.
	 */
	public String getVersionName(){
		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();

		String versionName = "";
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = pi.versionName;				
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}
	
	@Override
	public void onActivityResult(int argRequestCode, int argResultCode, Intent argData) {
		// Only the Play services dialog is checked here; apart from that, a RESULT_EXIT from any
		// activity finishes this one and all other results go to the base class.
		if (argRequestCode == dialogRequest.requestCode) {
			if (argResultCode != RESULT_OK) {
				finish();
				return;
			}
		}
		
		if (argResultCode == RESULT_EXIT) {
			finish();
		} else {
			super.onActivityResult(argRequestCode, argResultCode, argData);
		}
	}

	//バックキーイベント
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Search key presses are consumed and nothing else happens.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
			return true;
		}
		
		// The back key acts only on its first ACTION_DOWN that is not a long press. Repeats and
		// ACTION_UP still return true, so the base class never receives back. With a web view
		// showing, the history goes back a step or the view is dismissed; otherwise native code
		// decides whether to show the exit dialog.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0 && !event.isLongPress()) {
					FrameLayout container = webContainer;
					if (container != null && container.getVisibility() == View.VISIBLE) {
						if (webViewMode == 1) {
							if (!goBackInWebView()) {
								dismissWebView();
							}
						} else {
							if (!goBackInWebView()) {
								dismissWebView();
							}
						}
					} else {
						if (onDispatchBackKeyEvent(0) != 0) {
							ExitDialogFragment exit = new ExitDialogFragment();
							exit.show(getSupportFragmentManager(), "exit_dialog");
						}
					}
					// The loading overlay is hidden after every back press that is handled.
					loadingDialogRequest(false);
				}
			}
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		FrameLayout container = webContainer;
		// Touches are consumed while the web container is visible, so they don't reach the screen
		// behind it.
		if (container != null && container.getVisibility() == View.VISIBLE) {
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * ダイアログの作成
	 */
	@Override
	public Dialog onCreateDialogFragment(String tag, Bundle args) {
		// 終了
		if (tag.indexOf("exit_dialog") != -1) {
			// Any tag that contains "exit_dialog" gets this dialog. The button in the positive
			// slot only closes it; the button in the negative slot sets RESULT_EXIT and finishes.
			// The key listener returns false and the dialog can't be cancelled, so back presses
			// leave it open.
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.exit_dialog_message)
																	.setOnKeyListener(new DialogInterface.OnKeyListener() {
																		@Override
																		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
																			return false;
																		}
																	})
																	.setPositiveButton(R.string.exit_dialog_button_negative, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			dialog.dismiss();
																		}
																	})
																	.setNegativeButton(R.string.exit_dialog_button_positive, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			dialog.dismiss();
																			MainActivity.this.setResult(RESULT_EXIT);
																			MainActivity.this.finish();
																		}
																	})
																	.setCancelable(false).create();
			return dialog;
		}
		// その他はnull
		else {
			// Tags without "exit_dialog" get no dialog.
			return null;
		}
	}

	@Override
	public void onDestroy() {
		// Releases everything this activity owns. The receiver is unregistered after
		// super.onDestroy, and billing disposed, unless onCreate finished before setting them up.
		mNetwork = null;
		
		if(micRecorder != null){
			micRecorder.setRecording(false);
			micRecorder = null;
		}
		
		// Cleared before super.onDestroy, so native code drops this instance before the base class
		// tears down.
		setInstanceToJNI(null);

		super.onDestroy();

		if (!GameApplication.shouldFinish) {
			unregisterReceiver(receiver);
		}
		
		if (mIAP != null) {
			TunePurchase purchase = mIAP.purchaseListener;
			if (purchase != null && !GameApplication.shouldFinish) {
				purchase.dispose();
				mIAP.purchaseListener = null;
			}
			// The music player is released whether or not shouldFinish is set.
			MediaPlayer player = mIAP.bgmPlayer;
			if (player != null) {
				player.stop();
				player.release();
				mIAP.bgmPlayer = null;
			}
			mIAP = null;
		}
	}

	@Override
	public void onPause() {
		// A playing player is only paused so that onResume can start it again; a stopped player is
		// released and cleared, so onResume has nothing to restart.
		if (mIAP != null) {
			MediaPlayer player = mIAP.bgmPlayer;
			if (player != null) {
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.stop();
					player.release();
					mIAP.bgmPlayer = null;
				}
			}
		}
		if(micRecorder != null){
			micRecorder.setRecording(false);
		}
		// Native user preferences are saved on every pause, before super.onPause.
		TunePreferences.userPreferencesSave();
		super.onPause();
	}

	@Override
	public void onResume() {
		// The music resumes and microphone recording returns to the last state stored in
		// micEnabled. The immersive flags are set again, as in onCreate.
		if (mIAP != null) {
			MediaPlayer player = mIAP.bgmPlayer;
			if (player != null) {
				player.start();
			}
		}
		if(micRecorder != null){
			micRecorder.setRecording(micEnabled);
		}
		super.onResume();
		
		//アドレスバーとステータスバー消す
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Peak and level are scaled as a share of 32767 and multiplied by 100. For example, a peak
		// of 16384 gives about 50.0; with no recorder task both values are 0.
		if (glInitialized && micRecorder != null) {
		    final float MAX16BITS = 32767;
		    AudioMonitor.RecorderTask task = micRecorder.recorderTask;
		    float volPeek  = (task == null ? 0.f : (task.peak  / MAX16BITS) * 100.f);
		    float volLevel = (task == null ? 0.f : (task.level / MAX16BITS) * 100.f);
		    // テキトーに100倍
			JNILib.setMicVolume(volPeek, volLevel);
		}

		super.onDrawFrame(gl);
	}

	//======================================================================
	// Noah
	//======================================================================
	public void noahBannerRequest(boolean isShow) {}

	public void noahOfferRequest(String code) {}

	//======================================================================
	// WebView
	//======================================================================
	public int webViewMode = 0;

	@Override
	public View.OnClickListener createCloseClickListener() {
		// In mode 1 the close button is passed to native code as the URL "Back"; in mode 2 it
		// dismisses the view; in mode 0 it does nothing.
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (webViewMode == 1) {
					JNILib.onWebViewShouldOverrideUrlLoading("Back");
				} else if (webViewMode == 2) {
					dismissWebView();
				}
			}
		};
	}

	@Override
	public WebChromeClient createWebChromeClient() {
		return new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MainActivity.this).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.create().show();
				return true;
			}
		};
	}

	@Override
	public WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Errors go to native code in mode 1 and to mIAP in mode 2; in mode 0 they are
				// ignored.
				if (webViewMode == 1) {
					JNILib.onWebViewReceivedError();
				} else if (webViewMode == 2) {
					mIAP.onReceivedError(MainActivity.this, view, errorCode, description, failingUrl);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// In mode 1 native code decides, and in mode 2 the purchase is checked before mIAP
				// decides. In mode 0 the result is false, so the WebView loads the URL itself.
				boolean handled;
				if (webViewMode == 1) {
					handled = JNILib.onWebViewShouldOverrideUrlLoading(url);
				} else if (webViewMode == 2) {
					mIAP.checkPurchase();
					handled = mIAP.shouldOverrideUrlLoading(MainActivity.this, view, url);
				} else {
					handled = false;
				}
				return handled;
			}
		};
	}

	public TunePurchase getPurchase() {
		return mIAP.purchaseListener;
	}

	/**
	 * Returns false when there is no history, when the current entry is the first one, or when the
	 * previous entry is about:blank; callers then dismiss the view. Example: history [about:blank,
	 * page] with index 1 gives false.
	 */
	public final boolean goBackInWebView() {
		if (!webView.canGoBack()) {
			return false;
		}
		WebBackForwardList backForwardList = webView.copyBackForwardList();
		int currentIndex = backForwardList.getCurrentIndex();
		if (currentIndex <= 0) {
			return false;
		}
		String backItemUrl = backForwardList.getItemAtIndex(currentIndex - 1).getUrl();
		if (backItemUrl.equals("about:blank")) {
			return false;
		}
		webView.goBack();
		return true;
	}

	/**
	 * Only mode 1 uses the base closeWebView; modes 2 and 0 go through mIAP.
	 */
	public void dismissWebView() {
		if (webViewMode == 1) {
			closeWebView();
		} else {
			mIAP.closeWebView(this);
		}
	}

	public boolean isLoadingDialogShow() {
		FrameLayout loading = progressOverlay;
		// With no overlay, the loading indicator counts as hidden.
		if (loading == null) {
			return false;
		}
		return loading.getVisibility() == View.VISIBLE;
	}

	public void loadingDialogRequest(final boolean show) {
		// The change is posted to handler instead of being made on the calling thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout loading = progressOverlay;
				if (loading != null) {
					loading.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	/**
	 * The URL always goes through mIAP.encryptURL. A POST with non-empty data sends that data; a
	 * POST with null or empty data sends the purchase listener's shop post data instead; a GET
	 * sends no body.
	 */
	public void openShopWebView(String url, boolean isPost, String postData) {
		webViewMode = 2;
		String encryptedUrl;
		String shopPostData;
		if (isPost) {
			if (postData != null && !postData.isEmpty()) {
				openWebView(mIAP.encryptURL(url), postData);
				return;
			}
			encryptedUrl = mIAP.encryptURL(url);
			shopPostData = mIAP.purchaseListener.getShopPostData();
		} else {
			encryptedUrl = mIAP.encryptURL(url);
			shopPostData = null;
		}
		openWebView(encryptedUrl, shopPostData);
	}

	public void openWebViewGET(String url) {
		// Native-driven pages use mode 1 and are not encrypted.
		webViewMode = 1;
		openWebView(url, null);
	}

	public void openWebViewPOST(String url, String postData) {
		webViewMode = 1;
		openWebView(url, postData);
	}
	
	public void toBrowser(final String url, final boolean nowExit) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Any failure to parse the URI or start the viewer is ignored; nowExit still
				// finishes the activity.
				try {
					final Uri uri = Uri.parse(url);
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);	
				} catch(Exception e) {
				}
				
				if(nowExit) {
					finish();
				}
			}
		});
	}
	
	public void toMailer(final String url, final boolean nowExit) {
		handler.post(new Runnable() {
			@Override
			public void run() {
					// Unlike toBrowser, no exception is caught here, so a failure to start the
					// mail app stops the runnable before nowExit is checked.
					final Uri uri = Uri.parse(url);
					final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
				
				if(nowExit) {
					finish();
				}
			}
		});
	}
	
	public void micActionRequest(final boolean enable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The flag is stored before recording is switched, so onResume can restore the
				// same state.
				micEnabled = enable;
				micRecorder.setRecording(micEnabled);
			}
		});
	}
	
	/**
	 * Static, so the value stays set for as long as the process runs, even if the activity is
	 * recreated; recording starts off.
	 */
	public static boolean micEnabled = false;
}
