/*
 * Static wrapper over one private SharedPreferences file. init must run first. Until then each
 * getter returns a fallback and each put is dropped, while clearPreference and removePreference
 * use the field without a null check. Writes use apply, so the in-memory value changes at once and
 * the disk write happens in the background.
 */
package com.kd.rokuremote;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    /**
     * Set once by init and shared by every caller in the process.
     */
    private static SharedPreferences sharedPref;


    private PreferenceManager() {
    }

    /**
     * Double-checked so concurrent first calls create it only once; the application context is
     * used whatever context is passed, so no activity is kept.
     */
    public static void init(Context context) {
        if (sharedPref == null) {

            synchronized (PreferenceManager.class) {
                if (sharedPref == null) {
                    sharedPref = context.getApplicationContext()
                            .getSharedPreferences(
                                    "mySharedPref", Context.MODE_PRIVATE);
                }
            }
        }
    }

    public static String getString(String key) {
        String value = "";
        if (sharedPref != null) {
            value = sharedPref.getString(key, "");
        } else {
            value = "";
        }
        return value;
    }

    public static void putString(String key, String value) {
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * A missing key gives 0 after init, while -1 is returned before init.
     */
    public static Integer getInteger(String key) {
        Integer value = -1;
        if (sharedPref != null) {
            value = sharedPref.getInt(key, 0);
        } else {
            value = -1;
        }
        return value;
    }

    public static void putInteger(String key, Integer value) {
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public static boolean getBoolean(String key) {
        boolean value = false;
        if (sharedPref != null) {
            value = sharedPref.getBoolean(key, false);
        } else {
            value = false;
        }
        return value;
    }

    public static void putBoolean(String key, boolean value) {
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public static long getLong(String key) {
        long value = 0;
        if (sharedPref != null) {
            value = sharedPref.getLong(key, 0L);
        } else {
            value = 0;
        }
        return value;
    }

    public static void putLong(String key, long value) {
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * The caller's value is the default for a missing key; before init, 0 is returned regardless.
     */
    public static float getFloat(String key, float value) {
        if (sharedPref != null) {
            return sharedPref.getFloat(key, value);
        }
        return 0;
    }

    public static void putFloat(String key, float value) {
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(key, value);
            editor.apply();
        }
    }

    /**
     * Empties the whole file, not one key; init must have run, since sharedPref is used without a
     * null check.
     */
    public static void clearPreference(Context context) {
        sharedPref.edit().clear().apply();
    }

    /**
     * Same precondition as clearPreference; removing a key that isn't there changes nothing.
     */
    public static void removePreference(String key) {
        sharedPref.edit().remove(key).apply();
    }
}
