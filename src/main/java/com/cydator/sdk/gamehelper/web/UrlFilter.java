package com.cydator.sdk.gamehelper.web;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the URLs that navigations opened, the HTML pages the script is added to.
 */
public class UrlFilter {
  public static UrlFilter instance = null;

  // Written on the main thread, read on the WebView's request threads.
  public final Set<String> htmlUrls = ConcurrentHashMap.newKeySet();

  public static UrlFilter inst() {
    if (instance == null) {
      instance = new UrlFilter();
    }
    return instance;
  }

  public void addHtmlUrl(String url) {
    htmlUrls.add(url);
  }

  public boolean shouldInjectUrl(String url) {
    return htmlUrls.contains(url);
  }
}
