/*
 * Adapts a WebPermissionPolicy reply to a WebView geolocation prompt by forwarding the grant
 * decision for the stored origin.
 */
package com.example.vpnpreview;

import android.webkit.GeolocationPermissions;

final class GeolocationReply implements WebPermissionPolicy.Reply {
  private final Object callback;
  private final Object origin;

  GeolocationReply(Object callback, Object origin) {
    this.callback = callback;
    this.origin = origin;
  }

  @Override
  public void finish(boolean granted, String[] resources) {
    ((GeolocationPermissions.Callback) callback).invoke((String) origin, granted, false);
  }
}
