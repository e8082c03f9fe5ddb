package com.example.vpnpreview;

/** Closed user tiers. */
enum NodeTierPolicy$Tier { FREE, PAID }
