package com.bravavex.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

/**
 * The saved license key, the time the server last confirmed it, and this device's id, kept in
 * SharedPreferences. A saved key may open the app offline only within OFFLINE_GRACE_MS of that
 * confirmation.
 */
public final class LicenseManager {
    private static final String PREFS = "bravavex_license";
    private static final long OFFLINE_GRACE_MS = 3L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public static String getLicense(Context c) { return prefs(c).getString("license_key", ""); }

    /**
     * "  abcd-1234 efgh " gives "ABCD-1234EFGH": trimmed, upper case, no whitespace.
     */
    public static String normalize(String key) { return key == null ? "" : key.replaceAll("\\s+", "").toUpperCase(Locale.US); }

    public static void saveLicense(Context c, String key) { prefs(c).edit().putString("license_key", key).apply(); }

    public static void markValid(Context c) { prefs(c).edit().putLong("valid_at", System.currentTimeMillis()).apply(); }

    public static void clear(Context c) { prefs(c).edit().remove("license_key").remove("valid_at").apply(); }

    public static boolean canUseOfflineGrace(Context c) {
        long validAt = prefs(c).getLong("valid_at", 0);
        long age = System.currentTimeMillis() - validAt;
        return !getLicense(c).isEmpty() && validAt > 0 && age >= 0 && age <= OFFLINE_GRACE_MS;
    }

    /**
     * Made once from ANDROID_ID, or a random UUID when that is unavailable, then kept.
     */
    public static String getDeviceId(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString("device_id", "");
        if (id.isEmpty()) {
            String aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = "tv-" + (aid == null || aid.isEmpty() ? UUID.randomUUID().toString() : aid);
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String getDeviceName() { return (Build.MANUFACTURER + " " + Build.MODEL).trim(); }
}
