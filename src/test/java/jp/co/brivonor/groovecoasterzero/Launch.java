package jp.co.brivonor.groovecoasterzero;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the program in its host: the launcher intent opens BootActivity, which opens
 * MainActivity; the GL thread's calls are made by hand. Prints the screen and the engine log.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static MainActivity start() {
        return launch().get();
    }

    /** Gives the app's dirs free space, which the host reports as none, and starts the launcher. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Without registered stats, the app's free-space check sees none.
        for (java.io.File dir : new java.io.File[] {app.getFilesDir(), app.getCacheDir()}) {
            ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs BootActivity's onCreate, which starts MainActivity. That recorded intent is
        // replayed below, so the path matches the launcher's.
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, launcher).setup().get();
        Intent next = shadowOf(boot).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Idles the main looper every 10 ms until done holds; fails after 10 s. */
    public static void until(Callable<Boolean> done) throws Exception {
        // The condition is checked before each idle, so one that already holds returns at once
        // without idling.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity's shop web view helper, which it keeps private. */
    public static WebViewWithIAP iap(MainActivity main) throws Exception {
        // This is looked up by name, so renaming the field breaks every test that uses it.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mIAP");
        field.setAccessible(true);
        return (WebViewWithIAP) field.get(main);
    }

    @Test
    public void show() throws Exception {
        EngineLog log = new EngineLog();
        MainActivity main = start();
        main.onSurfaceCreated(null, null);
        main.onSurfaceChanged(null, 1280, 720);
        for (int i = 0; i < 3; i++) {
            main.onDrawFrame(null);
            // The sleep lets each draw see a nonzero frame delta.
            Thread.sleep(16);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity: " + main.getClass().getName() + (main.isFinishing() ? " (finishing)" : " (up)"));
        print(main.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + (dialog.isShowing() ? "showing" : "hidden") + ", message: "
                + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : ""));
        }
        System.out.println("engine log:");
        System.out.print(log.since());
    }

    private static void print(View view, String indent) {
        // Hidden and gone views are left out, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        System.out.println(indent + view.getClass().getName());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
