/*
 * Checks what push messages turn into. FCM messages go through MyFirebaseMessagingService and GCM
 * intents through GcmIntentService, and each posts notification 0, whose content intent the tests
 * unwrap. Whether the engine library is loaded changes the tap intent, so tests either load it
 * first or run in a fresh sandbox. Token tests set the FirebaseInstanceId entry by reflection to
 * check renewal and the FCM_TOKEN broadcast. One test covers TunePreferences.
 */
package jp.co.brivonor.groovecoasterzero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.TokenEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void pushMessageNotifiesAndBringsTheRunningGameForward() {
        // With the engine loaded, a tap relaunches through the launcher intent with the new-task
        // and reset-task flags.
        JNILib.loadLibrary();
        Intent tap = tap(shown(fcm("Hello"), "Hello"));
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(BootActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, tap.getFlags());
        // A second message replaces notification 0, and a data-only message adds none, so one
        // notification remains.
        shown(fcm("Again"), "Again");
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("k", "v"))
                .create().startCommand(0, 1);
        assertEquals(1, shadowOf(manager()).size());
    }

    /** A config of its own gives a sandbox of its own: a fresh class loader, where, as in a fresh process, the engine was never loaded. */
    @Test
    @Config(instrumentedPackages = "fresh.process")
    public void beforeTheEngineIsLoadedTapsOpenBootActivity() {
        assertFalse(JNILib.checkLoadLibrary());
        Intent tap = tap(shown(fcm("Hello"), "Hello"));
        assertNull(tap.getAction());
        assertEquals(BootActivity.class.getName(), tap.getComponent().getClassName());
        // A GCM message sent before loading also opens BootActivity, with no flags.
        tap = tap(gcm(RECEIVE, "message", "Hi"));
        assertEquals(BootActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(0, tap.getFlags());
    }

    @Test
    public void tokenRefreshBroadcastsTheNewToken() {
        FirebaseInstanceId fii = FirebaseInstanceId.getInstance();
        // The starting entries are none, a current one, one with time 0, and one for version "0";
        // each service start replaces the entry.
        TokenEntry[] before = {null, new TokenEntry("held", fii.metadata.getAppVersionCode(), System.currentTimeMillis()), new TokenEntry("old", fii.metadata.getAppVersionCode(), 0), new TokenEntry("old", "0", System.currentTimeMillis())};
        for (int i = 0; i < before.length; i++) {
            ReflectionHelpers.setField(fii, "entry", before[i]);
            Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                    .create().startCommand(0, 1);
            // Broadcasts pile up across iterations, so the i-th one belongs to this start.
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(i);
            assertEquals("FCM_TOKEN", sent.getAction());
            assertNotNull(fii.getTokenEntry());
            assertNotSame(before[i], fii.getTokenEntry());
            assertEquals(fii.getTokenEntry().token, sent.getStringExtra("token"));
        }
    }

    @Test
    public void getTokenRenewsAMissingOrStaleToken() {
        FirebaseInstanceId fii = FirebaseInstanceId.getInstance();
        ReflectionHelpers.setField(fii, "entry", null);
        // With no entry, getToken answers null but creates an entry, which the next call returns
        // as the same string.
        assertNull(MyFirebaseInstanceIDService.getToken());
        String token = fii.getTokenEntry().token;
        assertEquals(token, MyFirebaseInstanceIDService.getToken());
        assertSame(token, fii.getTokenEntry().token);
        // An entry with time 0 or with another version is returned as it is, while a new entry
        // replaces it.
        for (TokenEntry stale : new TokenEntry[] {new TokenEntry("old", fii.metadata.getAppVersionCode(), 0), new TokenEntry("old", "0", System.currentTimeMillis())}) {
            ReflectionHelpers.setField(fii, "entry", stale);
            assertEquals("old", MyFirebaseInstanceIDService.getToken());
            assertNotEquals("old", fii.getTokenEntry().token);
        }
    }

    @Test
    public void gcmMessageNotifiesAndOpensTheGame() {
        JNILib.loadLibrary();
        Intent tap = tap(shown(gcm(RECEIVE, "message", "Hi"), "Hi"));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // With the engine loaded, a GCM tap opens MainActivity with FLAG_ACTIVITY_SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    @Test
    public void gcmShowsRegularMessagesOnly() {
        shown(gcm(RECEIVE, "message_type", "gcm", "message", "A"), "A");
        // A message without text still notifies, with empty text.
        shown(gcm(RECEIVE), "");
        // cancelAll empties the manager, so the null results below show that nothing was posted
        // for a deleted-messages notice or a registration intent.
        manager().cancelAll();
        assertNull(gcm(RECEIVE, "message_type", "deleted_messages", "message", "A"));
        assertNull(gcm("com.google.android.c2dm.intent.REGISTRATION", "message", "A"));
    }

    @Test
    public void preferencesKeepValues() {
        Context app = RuntimeEnvironment.getApplication();
        TunePreferences.putString(app, "k", "v");
        assertEquals("v", TunePreferences.getString(app, "k"));
        // A missing key reads as the empty string.
        assertEquals("", TunePreferences.getString(app, "none"));
    }

    private static Notification fcm(String body) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.n.body", body);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // The message is read back as notification id 0.
        return shadowOf(manager()).getNotification(0);
    }

    /** Starts the service as the host does and waits for its worker thread to handle the intent. */
    private static Notification gcm(String action, String... extras) {
        // A "from" extra is always set, and the extras come as key, value pairs.
        Intent intent = new Intent(action).putExtra("from", "1");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        GcmIntentService s = Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1).get();
        // The service handles intents on its own looper, which is read by reflection and idled so
        // that the notification exists before it is read.
        shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
        return shadowOf(manager()).getNotification(0);
    }

    private static Notification shown(Notification n, String text) {
        // Each notification must use default_channel, have the app name as its title, carry the
        // text as both text and big text, and cancel itself when tapped.
        assertEquals("default_channel", n.getChannelId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        return n;
    }

    private static Intent tap(Notification n) {
        // The saved intent is the one a tap would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }
}
