/*
 * Reads and writes the app's settings (the FIRST_APP consent flag and the user token) in one
 * private SharedPreferences file.
 */
package com.renbeno.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    /**
     * Every helper from getInstance wraps the same file, renbeno, so a value written through one
     * helper is read by any other.
     */
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Each call builds a new wrapper rather than a shared instance; Android keeps one
     * SharedPreferences object per file name, so the wrappers share state.
     */
    public static SharedPreferencesHelper getInstance(Context context) {
        return new SharedPreferencesHelper(context.getSharedPreferences("renbeno", Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a get that follows
        // sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * After removal getString returns the caller's default, for example null in
     * tokenIsSavedAndRemoved.
     */
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
