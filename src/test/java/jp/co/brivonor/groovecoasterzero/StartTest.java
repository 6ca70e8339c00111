/*
 * Launches MainActivity once and checks that the engine receives its setup calls as one block in
 * this exact order: publisher type, library check, API level, locale, resource, save, cache and
 * OBB paths, density, and the instance handle. The paths are built from the activity's own files,
 * cache and external storage directories.
 */
package jp.co.brivonor.groovecoasterzero;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityAndSetsUpTheEngine() throws Exception {
        EngineLog log = new EngineLog();
        MainActivity main = Launch.start();
        assertTrue(!main.isFinishing());
        String pkg = main.getPackageName();
        String data = main.getFilesDir().getPath();
        // The setObbPath line ends with a space before the newline, so the expected text must
        // include it to match.
        String expected = "setPublisherType 0\nisLibraryLoaded\nsetApiLevel 35\nsetLocale en\n"
            + "setResourcePath " + data + "/resource\nsetSavePath " + data + "/savedata\n"
            + "setCachePath " + main.getCacheDir() + "\n"
            + "setObbPath " + Environment.getExternalStorageDirectory() + "/Android/obb/" + pkg + "/main.76." + pkg + ".obb \n"
            + "setDensity 1\nsetInstanceToJNI obj\n";
        assertTrue(log.since(), log.since().contains(expected));
    }
}
