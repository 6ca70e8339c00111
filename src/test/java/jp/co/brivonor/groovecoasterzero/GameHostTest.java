/*
 * Drives MainActivity through its host lifecycle and checks what reaches the engine by reading the
 * engine log from a mark that EngineLog takes before each step. Launch builds the activity, and
 * the tests make the GL thread's surface and frame calls by hand. idle runs queued main-looper
 * work so that posted UI changes take effect before the assertions. The tests cover frame deltas
 * across pauses, a single destroy, touch and key routing, broadcasts, microphone levels, the
 * services check, permissions, font measuring, and hand-off to a browser or mailer.
 */
package jp.co.brivonor.groovecoasterzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.*;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {

    /**
     * Runs everything posted to the main looper; calls that post their work, such as opening the
     * web overlay, need this before their effect can be checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a frame and returns the delta the engine got. */
    private static long frame(MainActivity main) throws Exception {
        // The mark is taken before drawing, so only this frame's lines are searched; -1 means no
        // onFrameMove line was written.
        EngineLog log = new EngineLog();
        main.onDrawFrame(null);
        Matcher m = Pattern.compile("onFrameMove (\\d+)").matcher(log.since());
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    @Test
    public void frameLoop() throws Exception {
        ActivityController<MainActivity> c = Launch.launch();
        MainActivity main = c.get();
        EngineLog log = new EngineLog();
        // Before any surface exists, a drawn frame writes no onFrameMove line, so the helper
        // returns -1.
        assertEquals(-1, frame(main));
        main.onSurfaceCreated(null, null);
        main.onSurfaceChanged(null, 1280, 720);
        // The second onSurfaceCreated shows in the expected log as its own line, with no second
        // onInitialize.
        main.onSurfaceCreated(null, null);
        main.onDrawFrame(null);
        assertEquals("onCreate 0 0 0\nonInitialize\nonSurfaceCreated\nonSurfaceChanged 1280 720\nonSurfaceCreated\n"
            + "setMicVolume 0 0\nonFrameMove 0\nonFrameDraw\n", log.since());
        // Moving the last frame time back 500 ms makes the next delta about 500; the third
        // argument allows 100 ms of drift from real time passing.
        main.lastTimeMillis -= 500;
        assertEquals(500, frame(main), 100);
        // A gap of 61 s is reported as 0 rather than as the elapsed time.
        main.lastTimeMillis -= 61000;
        assertEquals(0, frame(main));
        // With the mark 10 s ahead of now the delta would be negative; it is reported as 0.
        main.lastTimeMillis += 10000;
        assertEquals(0, frame(main));
        // paused 200 ms after the last frame, resumed 30 s later: the next frame passes the 200 ms
        main.lastTimeMillis -= 200;
        c.pause();
        main.lastTimeMillis -= 30000;
        c.resume();
        assertEquals(200, frame(main), 100);
        assertTrue(log.since().contains("onSuspend true\nonSuspend false\n"));
        // a gap over 3 s before the pause is dropped
        main.lastTimeMillis -= 5000;
        c.pause().resume();
        assertEquals(0, frame(main), 100);
    }

    /** Destroys as the host does but for its removing the window, which ends the GL thread before its queue. */
    private static String destroy(ActivityController<MainActivity> c) throws Exception {
        EngineLog log = new EngineLog();
        // Pause and stop go through the controller, but onDestroy is called through the
        // instrumentation rather than the controller's destroy, so the window stays in place.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(c.pause().stop().get());
        // Polls for up to 2 s (100 tries of 20 ms) for onDestroy, then waits 100 ms more so that a
        // late second onDestroy would also be caught.
        for (int i = 0; i < 100 && !log.since().contains("onDestroy"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return log.since();
    }

    @Test
    public void destroyReachesTheEngineOnce() throws Exception {
        String since = destroy(Launch.launch());
        // A split with limit -1 keeps trailing empty strings, so exactly one onDestroy line gives
        // two pieces and two lines would give three; the log itself is the failure message.
        assertEquals(since, 2, since.split("onDestroy\n", -1).length);
        ActivityController<MainActivity> c = Launch.launch();
        // When finish() is called before destroying, the log must begin with saving preferences
        // and onSuspend false.
        c.get().finish();
        since = destroy(c);
        assertTrue(since, since.startsWith("userPreferencesSave\nonSuspend false\n"));
        assertEquals(since, 2, since.split("onDestroy\n", -1).length);
        // The flag is static and outlives this test, so the finally block resets it; while it is
        // set, an activity that is only created and destroyed reports finishing.
        GameApplication.shouldFinish = true;
        try {
            assertTrue(Robolectric.buildActivity(MainActivity.class).create().destroy().get().isFinishing());
        } finally {
            GameApplication.shouldFinish = false;
        }
    }

    @Test
    public void touchesReachTheEngineUnlessTheOverlayShows() throws Exception {
        MainActivity main = Launch.start();
        EngineLog log = new EngineLog();
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
        // The action is pointer-down for pointer index 1, with pointers 0 and 1 at (10,20) and
        // (30,40).
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            2, new int[] {0, 1}, at, 0, 1, 1, 0, 0, 0, 0);
        main.dispatchTouchEvent(down);
        main.openWebViewGET("http://127.0.0.1/page");
        idle();
        // Sent again while the web overlay shows; the single onTouchEvents line in the log proves
        // that only the first dispatch reached the engine.
        main.dispatchTouchEvent(down);
        assertEquals("onTouchEvents 2 2 0 10 20 0 1 30 40\n", log.since());
    }

    private static boolean key(MainActivity main, int code, int repeat) {
        // Returns whether the activity consumed the key, after running anything it posted.
        boolean used = main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
        idle();
        return used;
    }

    @Test
    public void backKey() throws Exception {
        MainActivity main = Launch.start();
        main.openWebViewGET("http://127.0.0.1/a");
        idle();
        // Two history entries let the first back press go back in the web view instead of closing
        // it.
        shadowOf(main.webView).pushEntryToHistory("http://127.0.0.1/a");
        shadowOf(main.webView).pushEntryToHistory("http://127.0.0.1/b");
        EngineLog log = new EngineLog();
        // Back with history calls goBack once and leaves the overlay visible.
        assertTrue(key(main, KeyEvent.KEYCODE_BACK, 0));
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        assertEquals(View.VISIBLE, main.webContainer.getVisibility());
        // The next back press closes the overlay, which logs onWebViewClose.
        key(main, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(View.GONE, main.webContainer.getVisibility());
        // A repeated back press (repeat count 1) and the search key are both consumed without
        // adding anything to the log.
        assertTrue(key(main, KeyEvent.KEYCODE_BACK, 1));
        assertTrue(key(main, KeyEvent.KEYCODE_SEARCH, 0));
        assertEquals("onWebViewClose\n", log.since());
        // the exit dialog's positive button only closes it, its negative one exits
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // With the overlay closed, back opens the exit dialog; idle after each button click
            // applies its effect before the checks.
            key(main, KeyEvent.KEYCODE_BACK, 0);
            AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
            exit.getButton(button).performClick();
            idle();
            assertFalse(exit.isShowing());
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, main.isFinishing());
        }
        // Exiting sets RESULT_EXIT, and each back press that opened the dialog logged
        // onDispatchBackKeyEvent 0.
        assertEquals(MainActivity.RESULT_EXIT, shadowOf(main).getResultCode());
        assertEquals("onWebViewClose\nonDispatchBackKeyEvent 0\nonDispatchBackKeyEvent 0\n", log.since());
    }

    @Test
    public void headsetPlug() throws Exception {
        MainActivity main = Launch.start();
        EngineLog log = new EngineLog();
        // A plug broadcast with state 1 is logged as true; one with no state extra is logged as
        // false.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        idle();
        assertEquals("onReceiveActionHeadsetPlug true\nonReceiveActionHeadsetPlug false\n", log.since());
    }

    @Test
    public void micLevels() throws Exception {
        // Every read returns the three samples 100, -50 and 300, so the largest is 300.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                data[offset] = 100; data[offset + 1] = -50; data[offset + 2] = 300;
                return 3;
            }
        });
        ActivityController<MainActivity> c = Launch.launch();
        MainActivity main = c.get();
        main.onSurfaceCreated(null, null);
        main.micActionRequest(true);
        idle();
        // Recording runs off the main thread, so the loop waits up to 2 s for the first nonzero
        // peak.
        for (int i = 0; i < 100 && main.micRecorder.recorderTask.peak == 0; i++) {
            Thread.sleep(20);
        }
        EngineLog log = new EngineLog();
        main.onDrawFrame(null);
        // peak 300 and level 200 as percent of 32767
        assertTrue(log.since(), log.since().startsWith("setMicVolume 0.915555 0.61037\n"));
        // While the mic is requested, pausing drops the recorder task and resuming starts a new
        // one; after micActionRequest(false), a pause and resume leave none.
        c.pause();
        assertNull(main.micRecorder.recorderTask);
        c.resume();
        assertNotNull(main.micRecorder.recorderTask);
        main.micActionRequest(false);
        idle();
        c.pause().resume();
        assertNull(main.micRecorder.recorderTask);
    }

    @Test
    public void playServicesCheck() throws Exception {
        MainActivity main = Launch.start();
        // Launching shows an error dialog, and cancelling it finishes the activity.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.cancel();
        idle();
        assertTrue(main.isFinishing());
        main = Launch.start();
        // A result for request code 1 is ignored; for 9000, RESULT_OK keeps the activity running
        // and RESULT_CANCELED finishes it.
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        main.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionsNotGrantedAreAskedFor() throws Exception {
        // With the storage permission already granted, only RECORD_AUDIO is requested, under
        // request code 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Launch.start();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertEquals(0, asked.requestCode);
        // Denied (-1) and granted (0) for code 0, and granted for code 1; none of them finishes
        // the activity.
        for (int[] codeAndResult : new int[][] {{0, -1}, {0, 0}, {1, 0}}) {
            main.onRequestPermissionsResult(codeAndResult[0], asked.requestedPermissions, new int[] {codeAndResult[1]});
        }
        assertFalse(main.isFinishing());
    }

    /** The host's Paint makes a text as wide as its length at any size: a font half its size wide a char. */
    @Implements(Paint.class)
    public static class FontPaint extends ShadowPaint {
        @Implementation
        protected float measureText(String text) {
            // Width is half the text size per character, so "ab" at size 40 measures 40.
            return text.length() * getTextSize() / 2;
        }

        @Implementation
        protected float getFontMetrics(Paint.FontMetrics metrics) {
            // Ascent is three quarters of the size and descent one quarter, so ascent to descent
            // spans exactly the size; top lies a full size above the baseline.
            metrics.top = -getTextSize();
            metrics.ascent = -0.75f * getTextSize();
            metrics.descent = 0.25f * getTextSize();
            return 0;
        }
    }

    @Test
    @Config(shadows = FontPaint.class)
    public void fontDrawData() {
        int[] data = JNIActivity.getFontDrawData("ab", 40);
        // "ab" at 40 needs no shrinking: 40 wide and 40 high (30 ascent plus 10 descent), and the
        // three header values are followed by width × height values.
        assertArrayEquals(new int[] {40, 40, 10}, java.util.Arrays.copyOf(data, 3));
        assertEquals(3 + 40 * 40, data.length);
        // 64 wide at 32: 7 steps of 10% make size 15.3, 30 wide and 16 high
        data = JNIActivity.getFontDrawData("abcd", 32);
        assertArrayEquals(new int[] {30, 16, 3}, java.util.Arrays.copyOf(data, 3));
        assertEquals(3 + 30 * 16, data.length);
    }

    @Test
    public void browserMailerEndAndVersion() {
        MainActivity main = Launch.start();
        assertEquals(1, main.getVersionCode());
        assertEquals("1.0", main.getVersionName());
        // The second argument decides whether the activity finishes after starting the intent:
        // false for the browser here, true for the mailer.
        main.toBrowser("http://127.0.0.1/news", false);
        idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/news", sent.getAction() + " " + sent.getData());
        assertFalse(main.isFinishing());
        main.toMailer("mailto:a@example.com", true);
        idle();
        sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@example.com", sent.getAction() + " " + sent.getData());
        assertTrue(main.isFinishing());
        main = Launch.start();
        // After endActivityRequest and idle, the activity is finishing.
        main.endActivityRequest();
        idle();
        assertTrue(main.isFinishing());
    }
}
