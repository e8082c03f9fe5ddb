/*
 * Lists the apps the launcher can start (MAIN/LAUNCHER), one entry per package other than this
 * app, with package name, label and, where the icon can be drawn, a PNG data URL. The page shows
 * icons only as data URLs, since its content policy admits no other image source. The cancel check
 * is polled before each app, and a true answer ends the scan with InterruptedException.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

final class InstalledAppsScanner {
    /** Edge in pixels of the square bitmap each icon is drawn into. */
    private static final int ICON_PX = 96;
    private final Context context;

    InstalledAppsScanner(Context context) {
        this.context = context;
    }

    /** One launchable app; icon is a data URL or null when it could not be drawn. */
    static final class App {
        final String pkg;
        final String label;
        final String icon;

        App(String pkg, String label, String icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Returns the launchable apps sorted by label, ignoring case. The first launcher activity of a
     * package supplies its label and icon.
     */
    List<App> scan(BooleanSupplier cancelled) throws InterruptedException {
        PackageManager packages = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LinkedHashMap<String, App> found = new LinkedHashMap<>();
        for (ResolveInfo info : packages.queryIntentActivities(launcher, 0)) {
            if (cancelled.getAsBoolean()) throw new InterruptedException();
            if (info.activityInfo == null) continue;
            String pkg = info.activityInfo.packageName;
            if (pkg == null || pkg.equals(context.getPackageName()) || found.containsKey(pkg)) continue;
            CharSequence label = info.loadLabel(packages);
            found.put(pkg, new App(pkg, label == null ? pkg : label.toString(), icon(info, packages)));
        }
        List<App> apps = new ArrayList<>(found.values());
        apps.sort((left, right) -> left.label.compareToIgnoreCase(right.label));
        return apps;
    }

    /** Draws the icon at ICON_PX square and encodes it as a PNG data URL; null when that fails. */
    private static String icon(ResolveInfo info, PackageManager packages) {
        try {
            Drawable drawable = info.loadIcon(packages);
            if (drawable == null) return null;
            Bitmap bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, ICON_PX, ICON_PX);
            drawable.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) return null;
            bitmap.recycle();
            return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        } catch (RuntimeException failure) {
            return null;
        }
    }
}
