/*
 * Wraps one X5 WebViewClient and passes six callbacks to it unchanged: request interception, both
 * URL-override forms, page start, page finish and errors. Each callback returns the wrapped
 * client's answer. A subclass can override any of these and still reach the app's client through
 * webViewClient. Callbacks not overridden here keep WebViewClient's own defaults.
 */
package com.cydator.web;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Hands each callback on to the wrapped client and returns its answer.
 */
public class DelegatingWebViewClient extends WebViewClient {
  /**
   * Every forwarded callback calls into this client, so a null here makes each of them throw.
   */
  public final WebViewClient webViewClient;

  public DelegatingWebViewClient(WebViewClient webViewClient) {
    this.webViewClient = webViewClient;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // The wrapped client's answer is returned as is, null included; null leaves the WebView to
    // load the request itself.
    return webViewClient.shouldInterceptRequest(view, request);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    // Both overloads are forwarded, since a WebView may call either form.
    return webViewClient.shouldOverrideUrlLoading(webView, url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
    return webViewClient.shouldOverrideUrlLoading(webView, webResourceRequest);
  }

  @Override
  public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
    webViewClient.onPageStarted(webView, url, bitmap);
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    webViewClient.onPageFinished(webView, url);
  }

  @Override
  public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
      WebResourceError webResourceError) {
    webViewClient.onReceivedError(webView, webResourceRequest, webResourceError);
  }
}
