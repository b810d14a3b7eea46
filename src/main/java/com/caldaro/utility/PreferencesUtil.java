/*
 * Static helpers over the default SharedPreferences that look the store up again on every call and
 * commit each write synchronously, layering double and JSON object storage on top of the plain
 * long and string entries.
 */
package com.caldaro.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * Reads and writes the default shared preferences. Doubles are kept as the bits of a long, and
 * objects as their Gson JSON text.
 */
public class PreferencesUtil {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        // commit writes to disk and blocks the caller until it finishes, so the value is stored
        // before the method returns.
        prefs(context).edit().putLong(key, value).commit();
    }

    public static double getDouble(Context context, String key, double defValue) {
        // The key is checked first because a missing key would otherwise read as the long default
        // 0, which decodes to 0.0 rather than to defValue.
        if (!contains(context, key)) {
            return defValue;
        }
        return Double.longBitsToDouble(getLong(context, key, 0));
    }

    public static void putDouble(Context context, String key, double value) {
        // Raw bits keep the exact value, so getDouble returns the same double; for example, 1.5
        // goes in and comes back as 1.5.
        putLong(context, key, Double.doubleToRawLongBits(value));
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void put(Context context, String key, Object value) {
        // A new Gson serializes the value on every call; a null value is stored as the JSON text
        // null.
        prefs(context).edit().putString(key, new Gson().toJson(value)).commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public static <T> T get(Context context, String key, Class<T> type) {
        String json = getString(context, key, null);
        if (json == null) {
            return null;
        }
        // The stored JSON is decoded into the class given, which must fit the shape that put
        // wrote.
        return new Gson().fromJson(json, type);
    }
}
