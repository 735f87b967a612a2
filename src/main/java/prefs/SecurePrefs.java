package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private preferences, shared by the download starter and its receiver
 */
public class SecurePrefs {
    /**
     * Uses the application context, so any context reaches the same file.
     */
    public static SharedPreferences get(Context context) {
        return context.getApplicationContext().getSharedPreferences("SecurePrefs", Context.MODE_PRIVATE);
    }
}
