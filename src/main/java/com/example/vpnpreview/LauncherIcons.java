/*
 * Chooses which of two launcher aliases is enabled: MainActivity as free and LauncherGold as gold.
 * cachedGold reads the membership skin cache, and matchesDesiredAlias compares the stored
 * want_gold preference, gated by cachedGold, with the aliases' current states. write applies a
 * choice. The read paths return false on a RuntimeException.
 */
package com.example.vpnpreview;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

abstract class LauncherIcons {
    /**
     * A single shared instance whose fields have no synchronization.
     */
    public static final LauncherReturn RETURNS = new LauncherReturn();

    public static boolean cachedGold(Context context) {
        try {
            MembershipSkinCache.Snapshot skin = MembershipSkinCache.snapshot(context);
            // Gold needs a positive remaining count and a preference other than "free".
            return skin.remaining > 0 && !"free".equals(skin.pref);
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * DEFAULT counts as enabled only when defaultValue is true. The callers pass true for
     * MainActivity and false for LauncherGold.
     */
    public static boolean enabled(int state, boolean defaultValue) {
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && defaultValue);
    }

    public static boolean matchesDesiredAlias(Context context) {
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences("launcher-icon-v61", Context.MODE_PRIVATE);
            // With no stored preference there is nothing to reconcile, so it reports a match.
            if (!preferences.contains("want_gold")) return true;
            boolean desired = preferences.getBoolean("want_gold", false)
                    && cachedGold(context);
            PackageManager packageManager = context.getPackageManager();
            boolean free = enabled(packageManager.getComponentEnabledSetting(new ComponentName(
                    context.getPackageName(), "com.example.vpnpreview.MainActivity")), true);
            boolean gold = enabled(packageManager.getComponentEnabledSetting(new ComponentName(
                    context.getPackageName(), "com.example.vpnpreview.LauncherGold")), false);
            // Example: desired true matches only when gold is enabled and free is disabled.
            return gold == desired && free == !desired;
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static void write(PackageManager packageManager, ComponentName freeName,
                      ComponentName goldName, boolean wantGold) {
        int disabled = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        int enabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        // Leaving gold restores both aliases to their manifest defaults.
        int defaultState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        int freeState = wantGold ? disabled : defaultState;
        int goldState = wantGold ? enabled : defaultState;
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above both changes go in one call, with the alias being turned on
            // listed first.
            packageManager.setComponentEnabledSettings(
                    java.util.Arrays.asList(
                            new PackageManager.ComponentEnabledSetting(
                                    wantGold ? goldName : freeName,
                                    wantGold ? goldState : freeState,
                                    PackageManager.DONT_KILL_APP),
                            new PackageManager.ComponentEnabledSetting(
                                    wantGold ? freeName : goldName,
                                    wantGold ? freeState : goldState,
                                    PackageManager.DONT_KILL_APP)));
            return;
        }
        // The target alias is enabled before the other is changed, so at no step are both aliases
        // disabled.
        if (wantGold) {
            packageManager.setComponentEnabledSetting(goldName, goldState, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(freeName, freeState, PackageManager.DONT_KILL_APP);
        } else {
            packageManager.setComponentEnabledSetting(freeName, freeState, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(goldName, goldState, PackageManager.DONT_KILL_APP);
        }
    }
}
