package jp.co.brivonor.groovecoasterzero;

import android.app.Application;

/**
 * The application object. Its two flags are read by the activities: one skips what resuming
 * does, the other makes MainActivity finish as soon as it is created.
 */
public class GameApplication extends Application {
    /**
     * These are static, so they hold across activities until something resets them.
     */
    public static boolean resumeDisabled = false;
    public static boolean shouldFinish = false;
}
