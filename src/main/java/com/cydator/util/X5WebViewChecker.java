/*
 * Reports whether a view is a com.tencent.smtt.sdk WebView or a subclass of it; null gives false.
 */
package com.cydator.util;

import android.view.View;

import com.tencent.smtt.sdk.WebView;

public class X5WebViewChecker {
  public static boolean isX5View(View view) {
    return view instanceof WebView;
  }
}
