/*
 * Script interface registered as NativeUi. It holds what its page scripts need: the activity, the
 * trusted-shell gate, the evaluate callback and a single "ui-config" worker thread, which onDestroy
 * stops after setting closed. Scripts reach the page through GoDnsTimingsTask, which drops them
 * while the bridge is closed or the shell is not trusted. The page calls no method on it.
 */
package com.example.vpnpreview;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NativeUiBridge {
    public final MainActivity activity;
    public final BooleanSupplier trustedShell;
    public final Consumer<String> evaluate;
    public volatile boolean closed;
    public final ExecutorService worker =
            Executors.newSingleThreadExecutor(new GoDnsTimingsThreadFactory(GoDnsTimingsThreadFactory.UI_ASSET));

    /**
     * The navigation bridge is passed by MainActivity beside the other arguments; nothing here
     * reads it.
     */
    public NativeUiBridge(MainActivity activity, NativeNavBridge navigation, BooleanSupplier trustedShell,
            Consumer<String> evaluate) {
        this.activity = activity;
        this.trustedShell = trustedShell;
        this.evaluate = evaluate;
    }
}
