/*
 * Wraps the app's default SharedPreferences. The constructor first writes the defaults declared in
 * R.xml.config, and then every getter and setter goes through the one cached SharedPreferences.
 * Getters return the supplied default when the key is absent. Setters save each value with
 * apply(), which updates memory at once and writes to disk in the background.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.r401.yaruobbs.R;

/**
 * Preference関係
 */
public final class PreferenceStore {

    // 読み込み先のPreference
    private final SharedPreferences prefs;

    public PreferenceStore(Context appContext) {
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before.
        PreferenceManager.setDefaultValues(
                appContext.getApplicationContext(),
                R.xml.config,
                false
        );
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
    }

    // Getter

    public Boolean getBoolean(PrefKey key, Boolean d) {
        // The default is unboxed, so passing a null d throws NullPointerException.
        return prefs.getBoolean(key.name, d);
    }

    public Boolean getBoolean(String key, Boolean d) {
        return prefs.getBoolean(key, d);
    }

    public Integer getInt(PrefKey key, int d) {
        return prefs.getInt(key.name, d);
    }

    public Integer getInt(String key, int d) {
        return prefs.getInt(key, d);
    }

    public Long getLong(PrefKey key, long d) {
        return prefs.getLong(key.name, d);
    }

    public Long getLong(String key, long d) {
        return prefs.getLong(key, d);
    }

    /**
     * Reads a value saved as text, so the string "12" returns 12. An absent key returns d, and a
     * non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public Integer getIntFromString(PrefKey key, int d){
        String s = prefs.getString(key.name, null);
        if (s == null) return d;
        return Integer.valueOf(s);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public String getString(PrefKey key, String d){
        final String v = prefs.getString(key.name, d);
        if (v == null) return d;
        return v;
    }

    // Setter


    public void putBoolean(PrefKey key, Boolean v) {
        // Each call opens and applies its own editor, so setting several keys makes several
        // separate writes.
        prefs.edit().putBoolean(key.name, v).apply();
    }

    public void putBoolean(String key, Boolean v) {
        prefs.edit().putBoolean(key, v).apply();
    }

    public void putInt(PrefKey key, int v) {
        prefs.edit().putInt(key.name, v).apply();
    }

    public void putInt(String key, int v) {
        prefs.edit().putInt(key, v).apply();
    }

    public void putLong(PrefKey key, long v) {
        prefs.edit().putLong(key.name, v).apply();
    }

    public void putLong(String key, long v) {
        prefs.edit().putLong(key, v).apply();
    }


    public void putString(PrefKey key, String v){
        prefs.edit().putString(key.name, v).apply();
    }
}
