/*
 * Declares an activity that adds no members of its own to MainActivity.
 */
package com.example.vpnpreview;

public final class ShellActivity extends MainActivity {}
