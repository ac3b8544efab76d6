/*
 * Thin wrapper over one SharedPreferences file in which each write is committed at once, so values
 * are on disk before the call returns; the put overloads just route to the typed setters.
 */
package com.fenritec.user.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {


    private SharedPreferences prefs;

    /**
     * One editor is kept for the helper's whole life and reused by every write.
     */
    private SharedPreferences.Editor editor;

    /**
     * Uses the "com.fenritec.user" preferences file.
     */
    public PreferenceHelper(Context context) {
        this(context, "com.fenritec.user");
    }

    public PreferenceHelper(Context context, String prefFileName) {
        // MODE_PRIVATE limits the file to this app, and the same file name always yields the same
        // shared instance.
        this.prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * put(key, null) removes the key, whatever type it held.
     */
    public void put(String key, String value) {
        putString(key, value);
    }

    public void put(String key, int value) {
        putInt(key, value);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public String getString(String key, String defaultVal) {
        return prefs.getString(key, defaultVal);
    }

    public int getInt(String key, int defaultVal) {
        return prefs.getInt(key, defaultVal);
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    // Clears everything but keeps the onboarding marked as done.
    public void resetPreferences() {
        editor.clear();
        editor.commit();
        // Runs as a separate commit after the clear, so the onboarding flag survives the reset.
        putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
    }
}
