/*
 * Stores a paid country code, a manual country code and a prefer-free flag in one private
 * SharedPreferences file. Every method is static synchronized, so calls in the process run one at
 * a time, and each write uses commit, which writes before returning. Country codes are accepted
 * only as two uppercase letters: reads fall back to the default or an empty string, and writes
 * store the default. Every write also sets the prefer-free flag to false, and none of these
 * methods ever sets it true.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Last paid-plan country, the manually chosen country and the "prefer free" flag.
 */
abstract class PaidCountryPref {
    /**
     * Renaming the file or any key makes previously stored values unreadable.
     */
    private static final String NAME = "paid_country_v1";
    private static final String KEY = "country";
    private static final String KEY_PREFER_FREE = "prefer_free";
    private static final String KEY_MANUAL_COUNTRY = "manual_country";
    private static final String DEFAULT_COUNTRY = "HK";
    /**
     * After this, country returns the default and manualCountry returns an empty string.
     */
    public static synchronized void clearAll(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences p = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        p.edit()
                .remove(KEY)
                .remove(KEY_MANUAL_COUNTRY)
                .putBoolean(KEY_PREFER_FREE, false)
                .commit();
    }

    public static synchronized void clearPreferFree(MainActivity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences p = activity.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        p.edit()
                .putBoolean(KEY_PREFER_FREE, false)
                .commit();
    }

    /** Clears the paid country and resets the "prefer free" flag. */
    public static synchronized void clear(Context context) {
        // Unlike clearAll, this leaves the manual country in place, so manualCountry still returns
        // it.
        if (context == null) {
            return;
        }
        SharedPreferences p = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        p.edit()
                .remove(KEY)
                .putBoolean(KEY_PREFER_FREE, false)
                .commit();
    }

    public static synchronized String country(Context context) {
        if (context == null) {
            return DEFAULT_COUNTRY;
        }
        SharedPreferences p = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String value = p.getString(KEY, DEFAULT_COUNTRY);
        // Example: a stored 'us' fails the two-uppercase-letter check and reads back as the
        // default.
        return value == null || !value.matches("[A-Z]{2}") ? DEFAULT_COUNTRY : value;
    }

    /** User-chosen country (manual mode); empty string when none chosen. */
    public static synchronized String manualCountry(MainActivity activity) {
        if (activity == null) {
            return "";
        }
        SharedPreferences p = activity.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String value = p.getString(KEY_MANUAL_COUNTRY, "");
        return value == null || !value.matches("[A-Z]{2}") ? "" : value;
    }

    public static synchronized void remember(MainActivity activity, String country) {
        if (activity == null) {
            return;
        }
        // An invalid country such as null or 'usa' is stored as the default rather than rejected.
        String normalized = country != null && country.matches("[A-Z]{2}") ? country : DEFAULT_COUNTRY;
        SharedPreferences p = activity.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        p.edit()
                .putString(KEY, normalized)
                .putBoolean(KEY_PREFER_FREE, false)
                .commit();
    }

    public static synchronized void rememberManual(MainActivity activity, String country) {
        if (activity == null) {
            return;
        }
        // Writes the same code to both keys, so country afterwards matches manualCountry.
        String normalized = country != null && country.matches("[A-Z]{2}") ? country : DEFAULT_COUNTRY;
        SharedPreferences p = activity.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        p.edit()
                .putString(KEY, normalized)
                .putString(KEY_MANUAL_COUNTRY, normalized)
                .putBoolean(KEY_PREFER_FREE, false)
                .commit();
    }
}
