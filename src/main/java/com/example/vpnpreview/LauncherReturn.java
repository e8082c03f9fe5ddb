/*
 * Holds an outgoing string and a committedAt time, with no behavior.
 */
package com.example.vpnpreview;

final class LauncherReturn {
    public String outgoing;
    public long committedAt;
}
