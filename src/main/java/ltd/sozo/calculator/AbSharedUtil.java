/*
 * Reads string settings from the app's default shared preferences, so every class that passes a
 * Context sees the same saved values.
 */
package ltd.sozo.calculator;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's saved settings.
 */
public class AbSharedUtil {
    // An unset key reads as the empty string.
    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
