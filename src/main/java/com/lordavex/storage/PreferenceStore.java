/*
 * Forwards every SharedPreferences method to one preferences object opened at construction, so it
 * can stand in wherever the interface is expected; editor() is a second name for edit().
 */
package com.lordavex.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.lordavex.utils.Scorp;

import java.util.Map;
import java.util.Set;

/**
 * The app's preferences file (Scorp.SCORP_SHARED_PREF_KEY, private), so values written through
 * this store sit with every other value Scorp keeps there.
 */
public class PreferenceStore implements SharedPreferences {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // MODE_PRIVATE keeps the file to this app, and the object is fetched once and reused by
        // every call.
        preferences = context.getSharedPreferences(Scorp.SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor editor() {
        // Each call returns a fresh editor from the underlying preferences, and its changes land
        // only after apply or commit.
        return edit();
    }

    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        // Each getter returns its default when the key is absent, and a stored value of another
        // type makes the platform throw ClassCastException.
        return preferences.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return preferences.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    @Override
    public Editor edit() {
        return preferences.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The platform holds registered listeners weakly, so the caller must keep its own
        // reference or the callbacks stop.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
