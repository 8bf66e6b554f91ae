/*
 * Static access to named SharedPreferences files, where the "table" argument is the file name,
 * opened in private mode. init must run first, otherwise every method throws NullPointerException
 * on the null context.
 */
package com.solsatia.offerwall;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static Context appContext;

    /**
     * Only the first non-null context is kept, and later calls are ignored.
     */
    public static void init(Context appContext) {
        if (PrefsHelper.appContext == null) {
            PrefsHelper.appContext = appContext;
        }
    }

    public static String getStringPref(String key, String table, String defaultValue) {
        SharedPreferences pref = appContext.getSharedPreferences(table, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    public static void putStringPref(String key, String table, String value) {
        SharedPreferences pref = appContext.getSharedPreferences(table, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk when the method returns. The same
        // holds for putIntPref and removePref.
        editor.commit();
    }

    public static int getIntPref(String key, String table, int defaultValue) {
        SharedPreferences pref = appContext.getSharedPreferences(table, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    public static void putIntPref(String key, String table, int value) {
        SharedPreferences pref = appContext.getSharedPreferences(table, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void removePref(String key, String table) {
        SharedPreferences pref = appContext.getSharedPreferences(table, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }
}
