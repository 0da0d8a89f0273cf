package com.garrobex.mobile.android.autoblog360.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is a helper class used to store any type of data into the Shared
 * Preferences of the application. The Shared Preferences persist throughout the
 * use of the application.
 */
public class SharedPrefs {

    public static final String EXTERIOR_HOTSPOT_STATUS = "exterior_hotspot_status";
    public static final String HELP_OVERLAY_STATUS = "help_overlay_status";
    public static final String HOTSPOT_STATUS = "hotspot_status";
    /**
     * Every helper reads and writes this one file. Renaming it leaves values stored under the old
     * name unreachable.
     */
    private static final String PREF_FILE = "com.garrobex.mobile.android.autoblog360.PREF";
    /**
     * These strings are the stored keys. Changing one loses the value saved under it.
     */
    public static final String SENSOR_ID = "sensor_id";
    public static final String SENSOR_STATUS = "sensor_status";

    /**
     * Stores a String preference in the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param value
     */
    public static void storeStringPref(Context ctx, String var, String value) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        // Each store writes a single key through its own editor.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(var, value);

        // Commit the edits!
        editor.commit();
    }

    /**
     * Gets a String preference the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param defaultValue
     */
    public static String getStringPref(Context ctx, String var,
            String defaultValue) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);

        // A key stored under a different type makes the typed getters throw ClassCastException
        // instead of returning the default.
        return settings.getString(var, defaultValue);
    }

    /**
     * Stores a Long preference in the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param value
     */
    public static void storeLongPref(Context ctx, String var, long value) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(var, value);

        // Commit the edits!
        editor.commit();
    }

    /**
     * Gets a Long preference the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param defaultValue
     */
    public static long getLongPref(Context ctx, String var, long defaultValue) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);

        return settings.getLong(var, defaultValue);
    }

    /**
     * Store an Integer preference into the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param value
     */
    public static void storeIntPref(Context ctx, String var, int value) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(var, value);
        // Commit the edits!
        editor.commit();
    }

    /**
     * Gets a Integer preference the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param defaultValue
     */
    public static int getIntPref(Context ctx, String var, int defaultValue) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);

        return settings.getInt(var, defaultValue);
    }

    /**
     * Store a Boolean preference in the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param value
     */
    public static void storeBooleanPref(Context ctx, String var, boolean value) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(var, value);
        // Commit the edits!
        editor.commit();
    }

    /**
     * Gets a Boolean preference the Shared Preferences
     * 
     * @param ctx
     * @param var
     * @param defaultValue
     */
    public static boolean getBooleanPref(Context ctx, String var,
            boolean defaultValue) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        return settings.getBoolean(var, defaultValue);
    }

    /**
     * Clears all the Shared Preferences
     * 
     * @param ctx
     */
    public static void clearPrefs(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This removes every key in the file, including those named by the constants above.
        editor.clear();
        editor.commit();
    }

}
