package com.cydator.web;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

/** A request as a WebView hands it to its client, under the X5 and the system interface. */
public class Request implements com.tencent.smtt.export.external.interfaces.WebResourceRequest,
    android.webkit.WebResourceRequest {
  private final Uri url;
  private final String method;

  public Request(String url, String method) {
    this.url = Uri.parse(url);
    this.method = method;
  }

  @Override public Uri getUrl() { return url; }
  @Override public boolean isForMainFrame() { return true; }
  @Override public boolean isRedirect() { return false; }
  @Override public boolean hasGesture() { return false; }
  @Override public String getMethod() { return method; }
  @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
