/*
 * Supplies the method-free Deadlines implementation that GoDnsTimings instantiates for its
 * DEADLINES constant.
 */
package com.example.vpnpreview;

public final class GoDnsTimingsDeadlines implements GoDnsTimings.Deadlines {}
