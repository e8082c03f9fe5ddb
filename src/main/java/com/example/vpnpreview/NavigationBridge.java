package com.example.vpnpreview;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class NavigationBridge {
    public final MainActivity activity;
    public final BooleanSupplier trustedShell;
    public volatile boolean closed;
    public volatile boolean trusted;

    public NavigationBridge(MainActivity activity, BooleanSupplier trustedShell) {
        this.activity = activity;
        this.trustedShell = trustedShell;
    }

    @JavascriptInterface
    public String open(String url) {
        NavigationRequest request = NavigationRequest.parse(url);
        if (!request.accepted) {
            return rejected(request.reason);
        }
        if (closed) return rejected("closed");
        if (!trusted) return rejected("untrusted_shell");
        activity.runOnUiThread(() -> {
            if (closed || activity.isFinishing() || activity.isDestroyed() || !trustedShell.getAsBoolean()) {
                if (!activity.isDestroyed()) {
                    Toast.makeText(activity, "页面已离开，未打开链接", Toast.LENGTH_LONG).show();
                }
                return;
            }
            try {
                activity.openControlledBrowser(request.url);
            } catch (RuntimeException ignored) {
                Toast.makeText(activity, "浏览器未能打开，请重试", Toast.LENGTH_LONG).show();
            }
        });
        return "{\"accepted\":true,\"status\":\"accepted\",\"scope\":\"navigation_request\"}";
    }

    @JavascriptInterface
    public String openExternal(String url) {
        NavigationRequest request = NavigationRequest.parse(url);
        if (!request.accepted) {
            return rejected(request.reason);
        }
        if (closed) {
            return rejected("closed");
        }
        if (!trusted) {
            return rejected("untrusted_shell");
        }
        activity.runOnUiThread(() -> {
            if (closed || !trusted || activity.isFinishing() || activity.isDestroyed() || !trustedShell.getAsBoolean()) {
                if (!activity.isDestroyed()) {
                    Toast.makeText(activity, "页面已离开，未打开链接", Toast.LENGTH_LONG).show();
                }
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                MainActivity.startExternalFlow(activity, intent);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "未找到可打开链接的浏览器", Toast.LENGTH_LONG).show();
            } catch (SecurityException ignored) {
                Toast.makeText(activity, "系统拒绝打开浏览器，请检查默认浏览器设置", Toast.LENGTH_LONG).show();
            } catch (RuntimeException ignored) {
                Toast.makeText(activity, "浏览器未能打开，请重试", Toast.LENGTH_LONG).show();
            }
        });
        return "{\"accepted\":true,\"status\":\"accepted\",\"scope\":\"external_navigation_request\"}";
    }

    @JavascriptInterface
    public String returnToPage() {
        if (closed) return rejected("closed");
        if (!trusted) return rejected("untrusted_shell");
        long generation = activity.browserReturnGeneration;
        activity.runOnUiThread(new BrowserActivityTask(this, generation, 2));
        return "{\"accepted\":true,\"status\":\"accepted\",\"scope\":\"browser_return_request\"}";
    }

    @JavascriptInterface
    public boolean copyText(String value) {
        return copyToClipboard(value, false);
    }

    @JavascriptInterface
    public boolean copyRecoveryCode(String value) {
        return !(value == null || !value.matches("[A-Z2-7]{4}(?:-[A-Z2-7]{4}){7}")) && copyToClipboard(value, true);
    }

    public final boolean copyToClipboard(String value, boolean sensitive) {
        if (closed || !trusted || value == null || value.length() == 0
                || value.length() > 2048 || value.indexOf('\u0000') >= 0) {
            return false;
        }
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            if (closed || !trusted || activity.isFinishing()
                    || activity.isDestroyed() || !trustedShell.getAsBoolean()) {
                return false;
            }
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager == null) {
                return false;
            }
            ClipData clip = ClipData.newPlainText(
                    sensitive ? "Recovery code" : "Invite", value);
            if (sensitive) {
                // Marks the clip as sensitive so the system hides its preview.
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                clip.getDescription().setExtras(extras);
            }
            manager.setPrimaryClip(clip);
            return true;
        });
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                activity.runOnUiThread(task);
            }
            return task.get(2L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            task.cancel(false);
            return false;
        }
    }

    public static String rejected(String reason) {
        return "{\"accepted\":false,\"status\":\"rejected\",\"reason\":\""
                + reason + "\"}";
    }
}
