/*
 * Adapts a WebPermissionPolicy reply to a WebView camera or microphone request: a grant hands the
 * granted resources to the request, anything else denies it.
 */
package com.example.vpnpreview;

import android.webkit.PermissionRequest;

final class PermissionRequestReply implements WebPermissionPolicy.Reply {
  private final PermissionRequest request;

  PermissionRequestReply(PermissionRequest request) {
    this.request = request;
  }

  @Override
  public void finish(boolean granted, String[] resources) {
    if (granted && resources != null) {
      request.grant(resources);
    } else {
      request.deny();
    }
  }
}
