/*
 * Wraps one private SharedPreferences file reached through the application context, with typed
 * reads that fall back to the caller's default and single-key writes and removals. Every instance
 * opens the same file, so separately made stores share one state.
 */
package branotia;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's stored state ("branotia_prefs"). Writes commit at once, so a following read sees them. */
public class PreferenceStore {
    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("branotia_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A value stored under the key with another type makes SharedPreferences throw
     * ClassCastException.
     */
    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
