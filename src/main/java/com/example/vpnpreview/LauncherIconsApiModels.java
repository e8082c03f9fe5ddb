/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.example.vpnpreview;

public abstract class LauncherIconsApiModels {}
