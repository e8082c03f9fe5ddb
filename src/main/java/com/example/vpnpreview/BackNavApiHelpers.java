/*
 * Static helpers that build a component enabled-state change and register back callbacks with the
 * platform dispatcher; both register methods install the callback at default priority.
 */
package com.example.vpnpreview;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.window.OnBackInvokedDispatcher;

public abstract class BackNavApiHelpers {
    public static PackageManager.ComponentEnabledSetting createComponentEnabledSetting(ComponentName componentName, int enabledState) {
        // DONT_KILL_APP keeps the app's process running when the component's enabled state
        // changes.
        return new PackageManager.ComponentEnabledSetting(componentName, enabledState, PackageManager.DONT_KILL_APP);
    }

    public static void noop() { }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, MainActivityBackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void registerBackCallbackCopy(OnBackInvokedDispatcher dispatcher, MainActivityBackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
