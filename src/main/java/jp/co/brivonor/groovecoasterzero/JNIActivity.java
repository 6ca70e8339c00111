/*
 * Runs the game's native engine inside an activity that also acts as the GL renderer. onCreate
 * stacks the GL surface, a hidden web container with a close button, a hidden panel and a hidden
 * progress overlay, then passes paths, locale, API level and density to JNILib. The GL thread then
 * drives the engine through onSurfaceCreated, onSurfaceChanged and onDrawFrame. Lifecycle
 * callbacks pause and resume both views and call gameSuspend, which shifts lastTimeMillis so that
 * time spent suspended never reaches onFrameMove. Web view and finish requests are posted through
 * the handler made in onCreate, so onCreate must run first.
 */
package jp.co.brivonor.groovecoasterzero;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.vending.expansion.downloader.Helpers;

import app.download.ConfigTable;
import app.download.Options;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class JNIActivity extends FragmentActivity implements GLSurfaceView.Renderer {

    /**
     * Static cache shared by every getFontDrawData call: the last box size requested and the
     * shrunken text size that fitted it, so a repeat request for the same box starts from the
     * fitted size.
     */
    public static int cachedFontSize = 0;
    public static float cachedFontScale = 0.0f;
    /**
     * Read by onDrawFrame on the GL thread and changed through setPeriodicGC.
     */
    public boolean periodicGc = true;
    /**
     * Launch parameters taken from the intent extras and handed to JNILib.onCreate when the first
     * surface is created.
     */
    public int launchType = 0;
    public int param1 = 0;
    public int param2 = 0;
    /**
     * Wall-clock time of the last frame passed to the engine; 0 means no frame yet, so the first
     * frame reports an elapsed time of 0.
     */
    public long lastTimeMillis;
    /**
     * Sum of elapsed frame times since the last GC check; it is reset once it reaches 10000.
     */
    public long accumulatedFrameTime;
    /**
     * Holds the gap between the last frame and the moment of suspension (0 to 3000 ms), which
     * gameSuspend adds back on resume.
     */
    public long suspendStartTime;

    public FrameLayout rootLayout = null;
    public FrameLayout webContainer = null;
    public LinearLayout panelLayout = null;
    public FrameLayout progressOverlay = null;

    public GLSurfaceView glView = null;
    public WebView webView = null;

    /**
     * Set once the engine has been created on the GL thread; until then onDrawFrame does not
     * advance or draw.
     */
    public boolean glInitialized = false;
    /**
     * Stops JNILib.onDestroy from being queued twice when both onPause (finishing) and onDestroy
     * run.
     */
    public boolean destroyed = false;
    public String webViewUrl = null;
    public Handler handler = null;
    /**
     * The last state sent to the engine through gameSuspend; a repeated request with the same
     * state is ignored.
     */
    public boolean suspended = false;

    /**
     * Assigned only when the native library is linked, so it stays null otherwise.
     */
    public File cacheDir = null;

    @SuppressWarnings("deprecation")
    @SuppressLint("RtlHardcoded")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Loads and initializes AsyncTask on this thread; a missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }
        
        // These are reset here because static fields outlive an activity instance within the same
        // process.
        glInitialized = false;
        destroyed = false;
        cachedFontSize = 0;
        cachedFontScale = 0.0f;

        suspended = false;

        // サウンドのボリュームがメディアの物になる状態にする
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActionBarを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Bound to the thread running onCreate; web view changes and finish are posted to it.
        handler = new Handler();

        rootLayout = new FrameLayout(this);

        // OpenGL ES表示Viewの作成
        glView = new GLSurfaceView(getApplication());
        // setRenderer starts the GL thread, which calls this activity's Renderer methods.
        glView.setRenderer(this);
        // Children are added bottom to top: GL view, web container, panel, and the progress
        // overlay on top.
        rootLayout.addView(glView);
        
        // WebView表示Viewの作成
        // (最初非表示。後から表示)
        webContainer = new FrameLayout(this);
        webContainer.setVisibility(View.GONE);
        webContainer.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // A horizontal scroll range of 0 stops sideways scrolling, and returning true consumes
        // every touch so it never reaches the activity's onTouchEvent and the engine.
        webView = new WebView(this) {

            @Override
            public int computeHorizontalScrollRange() {
                return 0;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                return true;
            }
        };
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        webView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.GONE);
        webContainer.addView(webView);

        // The close button sits in the top-right corner over the web view; its click handler comes
        // from the subclass.
        ImageView closeButton = new ImageView(this);
        closeButton.setOnClickListener(createCloseClickListener());
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aplliclose);
        closeButton.setImageBitmap(bitmap);
        closeButton.setClickable(true);
        closeButton.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.RIGHT));
        webContainer.addView(closeButton);
        rootLayout.addView(webContainer);

        // パネル表示Viewの作成
        // (最初非表示。後から表示)
        panelLayout = new LinearLayout(this);
        panelLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        panelLayout.setVisibility(View.GONE);
        rootLayout.addView(panelLayout);

        // 通信アナウンス表示Viewの作成
        // (最初非表示。後から表示)
        progressOverlay = new FrameLayout(this) {

            // Consuming touches while the overlay is visible keeps input away from the game.
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                return true;
            }
        };
        // Black at half alpha (0x80), dimming the game behind the spinner.
        progressOverlay.setBackgroundColor(0x80000000);
        progressOverlay.addView(new ProgressBar(this, null,
            android.R.attr.progressBarStyleInverse),
          new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        progressOverlay.setVisibility(View.GONE);
        rootLayout.addView(progressOverlay);

        setContentView(rootLayout);
        Intent intent = getIntent();

        // 起動パラメータを取得
        launchType = intent.getIntExtra("type", 0);
        // A missing extra defaults to 0.
        param1 = intent.getIntExtra("param1", 0);
        param2 = intent.getIntExtra("param2", 0);

        // Native configuration runs only when the library's methods are linked; otherwise all of
        // it is skipped.
        if (JNILib.checkLoadLibrary()) {
            JNILib.setApiLevel(Build.VERSION.SDK_INT);
            JNILib.setLocale(getResources().getConfiguration().locale.getLanguage());
            File resourceDir = new File(getApplicationContext().getFilesDir(), "resource");
            File saveDir = new File(getApplicationContext().getFilesDir(), "savedata");
            File cacheDir = getApplicationContext().getCacheDir();
            // mkdir returns false when the directory already exists; the results are ignored.
            resourceDir.mkdir();
            saveDir.mkdir();
            cacheDir.mkdir();
            JNILib.setResourcePath(resourceDir.getPath());
            JNILib.setSavePath(saveDir.getPath());
            JNILib.setCachePath(cacheDir.getPath());
            // 拡張ファイルがあれば最初のファイルのバージョン、無ければ1を使う
            Options[] obbFiles = ConfigTable.entries;
            int obbVersion;
            // A fixed version is used when ConfigTable.entries is non-empty, otherwise 1.
            if (obbFiles.length > 0) {
                obbVersion = 76;
            } else {
                obbVersion = 1;
            }
            // Builds the main expansion file name for that version, then resolves it to its full
            // path in the expansion storage directory.
            final String obbName = Helpers.getExpansionAPKFileName(getApplicationContext(), true, obbVersion);
            final String obbPath = Helpers.generateSaveFileName(getApplicationContext(), obbName);

            JNILib.setObbPath(obbPath, "");
            this.cacheDir = cacheDir;
            JNILib.setDensity(getResources().getDisplayMetrics().density);
        }
        
    }

  @Override
  @SuppressWarnings("deprecation")
  public void onResume() {
    super.onResume();

    // When the flag is set, even the fullscreen flags and glView.onResume are skipped.
    if (GameApplication.resumeDisabled) {
        return;
    }
    
    // Immersive sticky mode is reapplied on every resume and focus change because the system bars
    // can come back.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    // While the lock screen restricts input, the game stays suspended; onWindowFocusChanged(true)
    // resumes it after unlock.
    if (!km.inKeyguardRestrictedInputMode()) {
      gameSuspend(false);
    }
    glView.onResume();
    // Web view timers are resumed only while the container is shown, matching the pause in
    // onPause.
    if (webContainer.getVisibility() == View.VISIBLE) {
        webView.resumeTimers();
        webView.onResume();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);

    if (GameApplication.resumeDisabled) {
        return;
    }
    
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    if (hasFocus)
    {
      gameSuspend(false);
    }
  }

    /**
     * 利用可能なフォントデータを取得する.
     * @param text 表示したい文字列
     * @param textSize 文字の大きさ(ピクセル単位)
     * @return 文字の幅、高さ、縦方向の基準点のピクセル位置、ピクセルのARGBデータ
     * (下位8bitから順に青・緑・赤・透過度の8bitデータ)
     */
    public static int[] getFontDrawData(String text, int textSize) {
        // A new Paint is used on each call; only the fitted size is carried over through the
        // static cache.
        Paint paint = new Paint();
        float newSize = textSize;
        // For the same box size as the last call, the search starts from the cached fitted size,
        // which skips the shrink steps.
        if (cachedFontSize == textSize) {
          newSize = cachedFontScale;
        }
        paint.setTextSize(newSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int height = (int)Math.ceil(-metrics.ascent+metrics.descent);
        int width = (int)paint.measureText(text);
        // The size shrinks by 10% until both height and width fit in a textSize square. For
        // example, text 40 px wide at size 32 narrows to about 36, then 32.4, then 29.2, and it
        // fits after the third step at size 23.328.
        while (height > textSize || width > textSize) {
          newSize *= 0.9f;
          paint.setTextSize(newSize);
          metrics = paint.getFontMetrics();
          height = (int)Math.ceil(-metrics.ascent+metrics.descent);
          width = (int)paint.measureText(text);
        }
        cachedFontSize = textSize;
        cachedFontScale = newSize;
        // The bitmap is the full textSize square, but only its top-left width-by-height area is
        // read back.
        Bitmap bitmap = Bitmap.createBitmap(textSize, textSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setAntiAlias(false);
        // Drawing the baseline at minus ascent places the top of the ascent on row 0.
        float y = -metrics.ascent;
        canvas.drawText(text, 0, y, paint);

        // The layout is three header ints followed by the width times height pixels, row by row.
        int[] resultData = new int[width * height + 3];

        // 文字の幅と高さをセットする
        resultData[0] = width;
        resultData[1] = height;
        // 縦方向の基準点のピクセル位置は、
        // アセントと一番上の位置との相対ピクセル位置
        resultData[2] = (int)(metrics.ascent - metrics.top);
        
        // 描画されたビットマップをRGBデータに展開する
        bitmap.getPixels(resultData, 3, width, 0, 0, width, height);
        // Frees the bitmap's pixels at once instead of waiting for GC.
        bitmap.recycle();
        return resultData;
    }

    public void closeWebView() {
        // Both fields are nulled during teardown, which makes later calls no-ops.
        if (webView == null || webContainer == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                // This check makes repeated closes harmless, so onWebViewClose fires once per
                // shown web view.
                if (webContainer.getVisibility() == View.VISIBLE) {
                    webView.loadUrl("about:blank");
                    webView.pauseTimers();
                    // Hides each child, close button included, to mirror openWebView, which shows
                    // them.
                    for (int i = 0; i < webContainer.getChildCount(); ++i) {
                        webContainer.getChildAt(i).setVisibility(View.GONE);
                    }
                    webContainer.setVisibility(View.GONE);
                    JNILib.onWebViewClose();
                }
            }
        });
    }

    public abstract View.OnClickListener createCloseClickListener();

    public void endActivityRequest() {
        // finish is posted to the handler's thread rather than run by the caller.
        handler.post(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    public abstract WebChromeClient createWebChromeClient();
    public abstract WebViewClient createWebViewClient();

    public void gameSuspend(boolean suspend) {
        final long currentMillis = System.currentTimeMillis();
        final long elapsedFromLastTime = currentMillis - lastTimeMillis;
        // A repeated state returns before any field changes.
        if (suspended == suspend) {
            return;
        }
        suspended = suspend;
        if (suspend) {
            // The gap is recorded only if none is already held; a gap that is negative or over
            // 3000 ms is stored as 0.
            if (suspendStartTime == 0) {
                suspendStartTime = (elapsedFromLastTime < 0
                    || elapsedFromLastTime > 3000) ? 0 : elapsedFromLastTime;
            }
        } else {
            // Moves lastTimeMillis so the next frame sees only the gap from before the suspension.
            // For example, last frame at 1000, suspend at 1016 stores 16; resume at 9000 sets
            // 8984, so a frame at 9010 gets 26 instead of 8010. If the clock went backwards, the
            // old lastTimeMillis is the base.
            final long timeMillis = (elapsedFromLastTime >= 0) ? currentMillis : lastTimeMillis;
            lastTimeMillis = timeMillis - suspendStartTime;
            suspendStartTime = 0;
        }
        // The engine is notified after the timing bookkeeping.
        JNILib.onSuspend(suspend);
    }

  @Override
  public void onDestroy() {
    // Native teardown is queued onto the GL thread; the flag skips it if onPause already queued
    // it.
    if (glView != null && destroyed == false) {
      destroyed = true;
      glView.queueEvent(new Runnable() {

        public void run() {
          JNILib.onDestroy();
        }
      });
    }
    glView = null;
    // webView is created together with webContainer, so it is non-null here.
    if (webContainer != null) {
        webContainer.removeAllViews();
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.destroy();
    }
    webView = null;
    webContainer = null;
    progressOverlay = null;
    rootLayout = null;

    super.onDestroy();
  }

  public void onDrawFrame(GL10 gl) {
    // Runs on the GL thread for each frame.
    final long currentMillis = System.currentTimeMillis();
    long elapsedFromLastTime = (currentMillis - lastTimeMillis);
    // An elapsed time that is negative (clock set back), over 60 s, or on the first frame is
    // treated as 0.
    if (elapsedFromLastTime < 0 || elapsedFromLastTime > 60000 || lastTimeMillis == 0) {
        elapsedFromLastTime = 0;
    }
    // Before engine initialization nothing advances and lastTimeMillis stays unchanged.
    if (glInitialized) {
        JNILib.onFrameMove(elapsedFromLastTime);
        JNILib.onFrameDraw();
        accumulatedFrameTime += elapsedFromLastTime;
        lastTimeMillis = currentMillis;
    }

    // 10秒分のフレーム時間ごとにガベージコレクタを動作させる
    if (accumulatedFrameTime >= 10000) {
        if (periodicGc) {
            System.gc();
        }
        // The counter resets even when periodicGc is false, so it cannot keep growing.
        accumulatedFrameTime = 0;
    }
}

    public void onPause() {
        super.onPause();

        // When finishing, the engine is first told it is not suspended, then torn down the same
        // way as in onDestroy.
        if (isFinishing()) {
            JNILib.onSuspend(false);
            if (!destroyed) {
                destroyed = true;
                glView.queueEvent(new Runnable() {
                    public void run() {
                        JNILib.onDestroy();
                    }
                });
            }
            glView = null;
            if (webContainer != null) {
                webContainer.removeAllViews();
                webView.stopLoading();
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                webView.destroy();
            }
            webView = null;
            webContainer = null;
            progressOverlay = null;
            rootLayout = null;
        } else {
            // An ordinary pause stops the GL view and any visible web view, then suspends the
            // game.
            glView.onPause();
            if (webContainer.getVisibility() == View.VISIBLE) {
                webView.pauseTimers();
                webView.onPause();
            }
            gameSuspend(true);
          }
    }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // Passes the surface's new pixel size to the engine.
    JNILib.onSurfaceChanged(width, height);
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // The surface can be recreated after a pause, so engine creation and initialization run only
    // the first time; onSurfaceCreated is sent every time.
    if (glInitialized == false) {
      JNILib.onCreate(launchType, param1, param2);
      JNILib.onInitialize();
      glInitialized = true;
    }
    JNILib.onSurfaceCreated();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Packs the event as [pointer count, then action, id, x, y per pointer]. For example, a second
    // finger landing (POINTER_DOWN at index 1) gives {2, MOVE, id0, x0, y0, DOWN, id1, x1, y1}.
    final int N = event.getPointerCount();
    final int action = event.getAction();
    int actionIndex = -1;
    // For pointer-specific actions, actionIndex is the acting pointer's index; POINTER_DOWN/UP are
    // shifted back to DOWN/UP, e.g. 5 → 0, 6 → 1.
    int actionCode = action & MotionEvent.ACTION_MASK;
    if (actionCode == MotionEvent.ACTION_DOWN ||
        actionCode == MotionEvent.ACTION_UP ||
        actionCode == MotionEvent.ACTION_CANCEL ) {
      actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    } else if (actionCode == MotionEvent.ACTION_POINTER_DOWN ||
               actionCode == MotionEvent.ACTION_POINTER_UP) {
      actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
      actionCode -= MotionEvent.ACTION_POINTER_DOWN;
    }
    int[] data = new int[N * 4 + 1];
    data[0] = N;
    for (int i = 0, p = 1; i < N; i++, p += 4) {
      // Pointers other than the acting one are reported as MOVE; for a plain MOVE the index stays
      // at -1, so every pointer is MOVE.
      if (actionIndex == i) {
        data[p] = actionCode;
      }else {
        data[p] = MotionEvent.ACTION_MOVE;
      }
      data[p + 1] = event.getPointerId(i);
      data[p + 2] = (int)event.getX(i);
      data[p + 3] = (int)event.getY(i);
    }
    JNILib.onTouchEvents(data);
    // Every touch is consumed.
    return true;
  }

    public void openWebView(String url, final String postData) {
        // The URL is kept in a field that the posted task reads when it runs, so a later call made
        // before that changes which URL loads.
        webViewUrl = url;
        handler.post(new Runnable() {
            public void run() {
                // Clears the cache on every open, including files on disk.
                webView.clearCache(true);
                // A null postData gives a GET; otherwise the string's default-charset bytes are
                // sent as a POST body.
                if (postData == null) {
                    webView.loadUrl(webViewUrl);
                } else {
                    webView.postUrl(webViewUrl, postData.getBytes());
                }
                webView.resumeTimers();
                for (int i = 0; i < webContainer.getChildCount(); ++i) {
                    webContainer.getChildAt(i).setVisibility(View.VISIBLE);
                }
                webContainer.setVisibility(View.VISIBLE);
                // Reapplies full-size layout parameters each time the container is shown.
                webContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                webView.clearHistory();
            }
        });
    }

    public void setPeriodicGC(boolean enable) {
        this.periodicGc = enable;
    }

}
