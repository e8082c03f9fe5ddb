/*
 * Releases Android and Java resources through one entry point that picks the close, shutdown,
 * recycle or release call by runtime type; executors get an orderly shutdown that blocks until
 * they terminate.
 */
package com.example.vpnpreview;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceCloser {
    private ResourceCloser() {}

    /**
     * AutoCloseable is tested first, so it wins over later branches; null or unmatched types fall
     * through to rejectUnknown.
     */
    public static void close(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) ((AutoCloseable) resource).close();
        else if (resource instanceof ExecutorService) closeExecutor((ExecutorService) resource);
        else if (resource instanceof TypedArray) ((TypedArray) resource).recycle();
        else if (resource instanceof MediaMetadataRetriever) ((MediaMetadataRetriever) resource).release();
        else if (resource instanceof MediaDrm) ((MediaDrm) resource).release();
        else rejectUnknown(resource);
    }

    public static void closeExecutor(ExecutorService executor) {
        // The shared common pool is left running.
        if (executor == ForkJoinPool.commonPool() || executor.isTerminated()) return;
        executor.shutdown();
        boolean interrupted = false;
        while (!executor.isTerminated()) {
            try {
                // Waits until terminated; an interrupt forces shutdownNow and is restored afterwards.
                executor.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException ignored) {
                // Only the first interrupt calls shutdownNow; waiting continues until termination.
                if (!interrupted) { executor.shutdownNow(); interrupted = true; }
            }
        }
        // Restores the interrupt swallowed above for callers.
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static void rejectUnknown(Object resource) {
        throw new IllegalArgumentException();
    }
}
