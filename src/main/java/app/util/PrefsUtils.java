/*
 * Thin helpers over the app's default SharedPreferences, looking the preferences up from the given
 * context on every call. Writes go through apply(), so the in-memory values change at once while
 * storage is updated asynchronously, without reporting failure.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtils {
    public static boolean getBoolean(String key, boolean defVal, Context ctx) {
        return getDefaultPrefs(ctx).getBoolean(key, defVal);
    }

    public static SharedPreferences.Editor getEditor(Context ctx) {
        return getDefaultPrefs(ctx).edit();
    }

    public static SharedPreferences getDefaultPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String getString(String key, String defValue, Context ctx) {
        return getDefaultPrefs(ctx).getString(key, defValue);
    }

    public static void putString(String key, String newValue, Context ctx) {
        getEditor(ctx).putString(key, newValue).apply();
    }
}
