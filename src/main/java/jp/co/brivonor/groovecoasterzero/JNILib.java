/*
 * Static bridge to the native library "tune". Native methods carry lifecycle, frame, touch, path
 * and web view events into the engine. loadLibrary loads the library only when a probe call to a
 * native method fails, and a small helper checks the device manufacturer.
 */
package jp.co.brivonor.groovecoasterzero;

import android.os.Build;

import java.util.regex.Pattern;

public class JNILib {

    public static native void onWebViewPreviewMusic(String deletedIntent);
    /**
     * Receives the elapsed milliseconds from JNIActivity.onDrawFrame; the caller shown ignores the
     * return value.
     */
    public static native int onFrameMove(long elapsedMillis);
    public static native int getAudioSource();

    // 端末情報の取得用
    public static String getVersionOS() {return android.os.Build.VERSION.RELEASE;}
    public static String getBuildModelName() {return android.os.Build.MODEL;}

    public static native void onWebViewWwicItemBuyDidFinish(int itemId, int num);
    /**
     * Takes the packed array built by JNIActivity.onTouchEvent.
     */
    public static native void onTouchEvents(int[] data);
    public static native void setPublisherType(int iPublisherType);
    
    // WebView終了時のコールバック関数
    public static native void onWebViewClose();
    public static native void onWebViewWwicViewWillClose();
    
    public static native void setLocale(String language);
    public static native void onWebViewWwicAuditionRequest(int bgmId);
    public static native void setSavePath(String path);
    public static native void onWebViewWwicAvatarBuyDidFinish(int avatarId);
    public static native void setObbPath(String data, String data2);
    public static native void onTouchEvent(float a, float b , int c, int d);
    public static native void setCachePath(String path);
    public static native void onInitialize();
    public static native void setApiLevel(int apiLevel);
    public static native void onSuspend(boolean suspended);
    public static native void onReceiveActionHeadsetPlug(boolean plugged);
    public static native void onDestroy();
    public static native boolean isLibraryLoaded();
    public static native void onSurfaceChanged(int width, int height);
    public static native void setMicVolume(float vol1, float vol2);
    public static native void setDensity(float density);
    public static native boolean isShopWebViewOpen();
    public static native void setResourcePath(String path);
    public static native void onDrawFrame(long deletedIntent);
    public static native int onFrameDraw();
    public static native void onCreate(int launchType, int param1, int param2);
    public static native void onSurfaceCreated();
    public static native boolean onWebViewShouldOverrideUrlLoading(String url);
    public static native void onWebViewReceivedError();
    
    /**
     * Calling an unregistered native method throws UnsatisfiedLinkError, so this call serves as a
     * probe and its result is ignored.
     */
    public static boolean checkLoadLibrary() {
        try {
            isLibraryLoaded();
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Loads only when the probe fails, so repeated calls do not load again; returns false if the
     * library cannot be loaded or linked.
     */
    public static boolean loadLibrary() {
      if (checkLoadLibrary()) {
          return true;
      }
      try {
          System.loadLibrary("tune");
      } catch (UnsatisfiedLinkError e2) {
          return false;
      }
      return true;
    }
    
    public static boolean checkSoundWeakDevice() {
        // Uppercasing makes the match case-insensitive; for example, "Fujitsu" becomes "FUJITSU"
        // and matches the first pattern.
        String modelStr = Build.MANUFACTURER.toUpperCase();
        // The first pattern requires the name to end in FUJITSU; the second matches "FUJITSU
        // MOBILE" anywhere in the name.
        if (Pattern.compile("FUJITSU$").matcher(modelStr).find()) {
            return true;
        }
        if (Pattern.compile("FUJITSU MOBILE").matcher(modelStr).find()) {
            return true;
        }
        return false;
    }
    
}
