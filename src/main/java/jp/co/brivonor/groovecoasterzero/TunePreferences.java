/*
 * Keeps string settings in two stores: a private SharedPreferences file named after this class,
 * where missing keys return "", and native preferences that MainActivity.onPause saves.
 */
package jp.co.brivonor.groovecoasterzero;

import android.content.Context;
import android.content.SharedPreferences;

public class TunePreferences {
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(TunePreferences.class.getSimpleName(), Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TunePreferences.class.getSimpleName(), Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes to disk synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    public static native String userPreferencesGetString(String key);
    public static native void   userPreferencesSetString(String key, String value);
    public static native void   userPreferencesSave();
}
