/*
 * Holds which apps a per-app VPN routes: rule only keeps an allow-list and rule except keeps a
 * deny-list of package names. The selection is stored as versioned JSON under one key in private
 * SharedPreferences. load returns an empty only selection when nothing is stored and otherwise
 * goes through parse, which rejects malformed input. validate checks every package with
 * PackageManager, apply runs it before configuring a VpnService.Builder, and code reduces thrown
 * errors to a fixed set of message codes.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameRoutingSelection {
    static final String KEY = "selection";
    static final String PREFS = "vpn-game-routing";
    final String rule;
    final List<String> packages;

    GameRoutingSelection(final String rule, final List<String> packages) {
        this.rule = rule;
        // The copy keeps later changes to the caller's list from reaching this object.
        this.packages = Collections.unmodifiableList(new ArrayList<>(packages));
    }

    static GameRoutingSelection parse(final String text) throws JSONException {
        if (text == null || text.length() > 65536) {
            throw new IllegalArgumentException("game_selection_invalid");
        }
        final JSONObject object = new JSONObject(text);
        // object.get throws JSONException when version or rule is missing; version must be an
        // Integer equal to 1, so a string "1" fails.
        if (!Integer.valueOf(1).equals(object.get("version")) ||
            !(object.get("rule") instanceof String)) {
            throw new IllegalArgumentException("game_selection_invalid");
        }
        final String rule = object.getString("rule");
        if (!"only".equals(rule) && !"except".equals(rule)) {
            throw new IllegalArgumentException("game_selection_invalid");
        }
        // getJSONArray throws JSONException when packages is missing or is not an array.
        final JSONArray source = object.getJSONArray("packages");
        if (source.length() > 500) {
            throw new IllegalArgumentException("game_selection_invalid");
        }
        final List<String> packages = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            final Object item = source.get(index);
            if (!(item instanceof String)) {
                throw new IllegalArgumentException("game_selection_invalid");
            }
            final String packageName = (String) item;
            // A name needs at least two dot-separated parts, each starting with a letter or
            // underscore, so com.game passes while game and com.1game fail. A repeat fails because
            // seen.add returns false.
            if (packageName.length() > 255 ||
                !packageName.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+") ||
                !seen.add(packageName)) {
                throw new IllegalArgumentException("game_selection_invalid");
            }
            packages.add(packageName);
        }
        // Sorting makes sameAs and the saved JSON independent of input order.
        Collections.sort(packages);
        return new GameRoutingSelection(rule, packages);
    }

    JSONObject json() throws JSONException {
        return new JSONObject()
            .put("version", 1)
            .put("rule", rule)
            .put("packages", new JSONArray(packages));
    }

    static GameRoutingSelection load(final Context context) throws JSONException {
        final String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null);
        return raw == null ? new GameRoutingSelection("only", Collections.emptyList()) :
            parse(raw);
    }

    void save(final Context context) throws Exception {
        final String value = json().toString();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!preferences.edit().putString(KEY, value).commit() ||
            !value.equals(preferences.getString(KEY, null))) {
            // On failure the key holds a non-JSON string, so a later load throws from parse rather
            // than falling back to an older selection.
            preferences.edit().putString(KEY, "invalid_unacknowledged_selection").commit();
            throw new IllegalStateException("game_selection_save_failed");
        }
    }

    void validate(final Context context) {
        validate(context, true);
    }

    void validate(final Context context, final boolean forStart) {
        final String selfPackage = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        final List<String> required = new ArrayList<>(packages);
        if ("only".equals(rule) && !required.contains(selfPackage)) {
            // An allow-list always includes this app itself.
            required.add(selfPackage);
        }
        for (final String packageName : required) {
            if ("except".equals(rule) && selfPackage.equals(packageName)) {
                throw new IllegalStateException("game_selection_self_excluded");
            }
            final int uid;
            try {
                uid = packageManager.getApplicationInfo(packageName, 0).uid;
            } catch (PackageManager.NameNotFoundException error) {
                throw new IllegalStateException("game_selection_uninstalled");
            }
            final String[] owners = packageManager.getPackagesForUid(uid);
            // Routing works per UID, so a UID shared with any other package, or one with no owner
            // list, is refused.
            if (owners == null || owners.length != 1 ||
                !packageName.equals(owners[0])) {
                throw new IllegalStateException("game_selection_shared_uid");
            }
        }
    }

    void apply(final Context context, final VpnService.Builder builder) throws Exception {
        validate(context, true);
        // With no allowed applications added, the builder routes all apps, so an empty allow-list
        // covers everything.
        if ("only".equals(rule) && packages.isEmpty()) return;
        if ("only".equals(rule)) {
            // This app is added here and skipped in the loop, so it is allowed once even if it is
            // also listed.
            builder.addAllowedApplication(context.getPackageName());
            for (final String packageName : packages) {
                if (!packageName.equals(context.getPackageName())) {
                    builder.addAllowedApplication(packageName);
                }
            }
        } else {
            // self-exclusion was validated above and is intentionally not added
            for (final String packageName : packages) {
                builder.addDisallowedApplication(packageName);
            }
        }
    }

    boolean sameAs(final GameRoutingSelection other) {
        return other != null && rule.equals(other.rule) && packages.equals(other.packages);
    }

    static String code(final Exception error) {
        final String message = error.getMessage();
        // Messages outside the known codes, such as a JSONException's text, become
        // game_selection_invalid.
        return message != null && message.matches(
            "game_selection_(invalid|empty|self_excluded|uninstalled|shared_uid|save_failed|busy)"
        ) ? message : "game_selection_invalid";
    }
}
