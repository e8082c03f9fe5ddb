/*
 * Declares an abstract class in this package with no members.
 */
package com.example.vpnpreview;

public abstract class EmptyApiHelpers {
}
