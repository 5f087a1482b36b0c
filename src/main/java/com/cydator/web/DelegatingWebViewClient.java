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
  public final WebViewClient webViewClient;

  public DelegatingWebViewClient(WebViewClient webViewClient) {
    this.webViewClient = webViewClient;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    return webViewClient.shouldInterceptRequest(view, request);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String s) {
    return webViewClient.shouldOverrideUrlLoading(webView, s);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
    return webViewClient.shouldOverrideUrlLoading(webView, webResourceRequest);
  }

  @Override
  public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
    webViewClient.onPageStarted(webView, s, bitmap);
  }

  @Override
  public void onPageFinished(WebView webView, String s) {
    webViewClient.onPageFinished(webView, s);
  }

  @Override
  public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
      WebResourceError webResourceError) {
    webViewClient.onReceivedError(webView, webResourceRequest, webResourceError);
  }
}
