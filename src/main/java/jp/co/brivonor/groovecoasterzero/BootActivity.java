package jp.co.brivonor.groovecoasterzero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: loads the native library, opens the game activity and closes itself.
 */
public class BootActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library is loaded before MainActivity starts, so the game activity finds it already
        // there.
        JNILib.loadLibrary();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
