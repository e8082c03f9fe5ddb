/*
 * Maps membership operation names to request paths and plan ids to positions in three parallel
 * arrays. The predicates accept only fixed literal values, so anything else is rejected rather
 * than passed on.
 */
package com.example.vpnpreview;

import java.util.UUID;

/** Closed mapping for membership requests. */
abstract class MembershipPolicy {
  /**
   * PLAN_IDS, LABELS and MONTHS are index-aligned; plan("m12") returns 2, LABELS[2] is its label
   * and MONTHS[2] is 12.
   */
  public static final String[] PLAN_IDS = {"m1", "m3", "m12", "m24", "lifetime"};
  public static final String[] LABELS = {
    "1个月", "3个月", "12个月", "24个月", "永久至尊会员"
  };
  /**
   * The "lifetime" entry has 0 months.
   */
  public static final int[] MONTHS = {1, 3, 12, 24, 0};

  public static String path(String operation) {
    if ("catalog".equals(operation)) {
      return "/v1/membership/catalog";
    }
    if ("refresh".equals(operation)) {
      return "/v1/membership/status";
    }
    if ("create_order".equals(operation)) {
      return "/v1/membership/order/create";
    }
    if ("order_status".equals(operation)) {
      return "/v1/membership/order/status";
    }
    if ("skin_set".equals(operation)) {
      return "/v1/membership/skin";
    }
    // Comparisons use the literal's equals, so a null operation reaches this exception instead of
    // throwing NullPointerException.
    throw new IllegalArgumentException("membership_invalid_operation");
  }

  public static int plan(String planId) {
    for (int i = 0; i < PLAN_IDS.length; i++) {
      if (PLAN_IDS[i].equals(planId)) {
        return i;
      }
    }
    throw new IllegalArgumentException("membership_invalid_plan");
  }

  public static boolean channel(String value) {
    return "alipay".equals(value) || "wxpay".equals(value);
  }

  public static boolean orderStatus(String value) {
    return "pending".equals(value) || "paid".equals(value) || "expired".equals(value)
        || "closed".equals(value) || "failed".equals(value);
  }

  public static boolean uuid(String value) {
    // The pattern keeps only 36-character lowercase hex-and-hyphen strings. The round trip then
    // rejects forms fromString accepts but formats differently, such as misplaced hyphens.
    if (value == null || !value.matches("[a-f0-9-]{36}")) {
      return false;
    }
    try {
      return UUID.fromString(value).toString().equals(value);
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }
}
