/*
 * Stand-in for the Go core's (libbox) OverrideOptions: start-time overrides of the config. The app
 * passes it empty, so it has no setters.
 */
package io.nekohasekai.libbox;

public final class OverrideOptions {
    public OverrideOptions() {
    }
}
