package com.cydator.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cydator.log.SdkLogger;
import com.cydator.script.ScriptProvider;
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils;
import com.cydator.sdk.gamehelper.GameSpeedHelper;
import com.cydator.sdk.gamehelper.web.UrlFilter;
import com.cydator.util.PageInterceptor;
import com.cydator.util.SkippedExtensions;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wraps another client and adds the speed script to HTML documents, either to responses the
 * wrapped client returns or to pages fetched through PageInterceptor.
 */
public class SpeedWebViewClient extends DelegatingWebViewClient {
  public static final UrlFilter urlFilter = UrlFilter.inst();
  public List<String> skipPatterns = Collections
      .singletonList("https://app\\.example/select.*");

  /**
   * Returns null for non-GET requests, when PageInterceptor yields no page, or when the page
   * encoding is unsupported. The WebView's cookies for the URL travel with the request headers.
   */
  public final WebResourceResponse getInjectedResponse(WebResourceRequest request) {
    WebResourceResponse response = null;
    if (request.getMethod().equalsIgnoreCase("get")) {
      String url = request.getUrl().toString();
      String cookie = CookieManager.getInstance().getCookie(url);
      Map<String, String> headers = request.getRequestHeaders();
      PageInterceptor.InterceptedPage page = PageInterceptor
          .intercept(GmLifecycleUtils.application, cookie, url, headers);
      if (page != null) {
        try {
          byte[] bytes = injectScript(page.html).getBytes(page.encoding);
          ByteArrayInputStream in = new ByteArrayInputStream(bytes);
          response = new WebResourceResponse("text/html", page.encoding, in);
        } catch (UnsupportedEncodingException e) {
          SdkLogger.logError(Log.getStackTraceString(e));
        }
      }
    }
    // One second after an injected page is served, settings are re-applied on the main thread, but
    // only when speed is not 1.0 or the helper is disabled, so the default state pushes nothing.
    if (response != null) {
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        GameSpeedHelper.ConfigWrapper configWrapper = GameSpeedHelper.getInstance()
            .getConfigWrapper();
        if (configWrapper.getSpeed() != 1.0 || !configWrapper.isEnable()) {
          // The call is gated on getSpeed but passes getSmartSpeed.
          SpeedInjector.getInstance().setSpeed((float)configWrapper.getSmartSpeed());
          SpeedInjector.getInstance().setEnable(configWrapper.isEnable());
        }
      }, 1000);
    }
    return response;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    try {
      String scheme = "";

      if (request == null) {
        return null;
      }

      Uri uri = request.getUrl();
      if (uri != null && uri.getScheme() != null) {
        scheme = uri.getScheme();
      } else {
        return null;
      }
      // For http(s), a response from the wrapped client is always used, with the script added if
      // it is HTML, bypassing the injectable and URL-filter checks.
      WebResourceResponse ret = super.shouldInterceptRequest(view, request);
      if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
        if (ret != null) {
          return injectScriptIntoResponse(ret);
        } else if (!isInjectableRequest(request)) {
          return null;
        } else if (!urlFilter.shouldInjectUrl(uri.toString())) {
          return null;
        } else {
          ret = this.getInjectedResponse(request);
          if (ret != null) {
            String msg = "injected!! for url: " + uri.toString();
            if (SdkLogger.debug) {
              Log.w("sdkdev", msg);
            }
            return ret;
          }
        }
      }
    } catch (Exception e) {
      SdkLogger.logError(Log.getStackTraceString(e));
    }
    return null;
  }

  public SpeedWebViewClient(WebViewClient webViewClient) {
    super(webViewClient);
  }

  /**
   * Only an exact "text/html" MIME type is rewritten, so "text/html; charset=utf-8" passes
   * through. The whole body is buffered in memory; a read IOException is rethrown unchecked and
   * ends in null from shouldInterceptRequest.
   */
  public final WebResourceResponse injectScriptIntoResponse(WebResourceResponse response) {
    String mimeType = response.getMimeType();
    if ("text/html".equals(mimeType)) {
      InputStream inputStream = response.getData();
      String encoding = response.getEncoding();
      if (TextUtils.isEmpty(encoding)) {
        encoding = "utf-8"; // 默认编码
      }
      byte[] originalData = null;
      try {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int nRead;
        while (true) {
          try {
            nRead = inputStream.read(buffer);
          } catch (IOException exception) {
            throw new RuntimeException(exception);
          }
          if (nRead == -1) {
            break;
          }
          byteArrayOutputStream.write(buffer, 0, nRead);
        }
        originalData = byteArrayOutputStream.toByteArray(); // 获取原始字节数据

        // 将原始数据转换为字符串（根据编码）
        String originalHtml = new String(originalData, encoding);
        // 在 HTML 的 body 结束标签前插入 JavaScript 脚本
        String modifiedHtml = injectScript(originalHtml);
        // 将修改后的字符串转换回字节数组
        byte[] modifiedData = modifiedHtml.getBytes(encoding);
        // 创建新的输入流
        InputStream stream = new ByteArrayInputStream(modifiedData);
        // 创建新的 WebResourceResponse
        return new WebResourceResponse(mimeType, encoding, stream);
      } catch (UnsupportedEncodingException e) {
        // 编码不受支持时返回原始响应，数据换成已读出的原始字节
        SdkLogger.logError(Log.getStackTraceString(e));
        response.setData(new ByteArrayInputStream(originalData));
      } finally {
        try {
          inputStream.close();
        } catch (IOException ignored) {
        }
      }
    }
    return response; // 如果不是 html 文档则返回原始响应
  }

  public final String injectScript(String originalHtml) {
    // The "<script sg " marker keeps injection to once per page; any page already containing that
    // text is returned unchanged.
    if (originalHtml.contains("<script sg ")) return originalHtml;
    String script = String.format("<script sg type=\"text/javascript\">\n%s</script>\n",
        ScriptProvider.getScript("68c111b1e7df6b35ab768a2abacffc69"));
    // lastIndexOf picks the final "</body>", so earlier occurrences such as one inside a script
    // string are passed over. The match is case-sensitive, so "</BODY>" means the script is
    // appended at the end.
    int insertPoint = originalHtml.lastIndexOf("</body>");
    if (insertPoint != -1) {
      StringBuilder builder = new StringBuilder(originalHtml);
      builder.insert(insertPoint, script);
      return builder.toString();
    } else {
      // 如果没有 </body> 标签，就在 HTML 末尾添加脚本
      return originalHtml + script;
    }
  }

  /**
   * Checks in order: skipped extensions (path lower-cased, so "/a/B.PNG" matches "png" if listed),
   * GET method, then whole-URL skip patterns. A null path only skips the extension check.
   */
  public final boolean isInjectableRequest(WebResourceRequest webResourceRequest) {
    String path = webResourceRequest.getUrl().getPath();
    for (String ext : SkippedExtensions.extensions) {
      if (path != null && path.toLowerCase().endsWith("." + ext)) {
        return false;
      }
    }
    if (!webResourceRequest.getMethod().equalsIgnoreCase("get")) {
      return false;
    }
    String urlStr = webResourceRequest.getUrl().toString();
    for (String oneSkipPattern : skipPatterns) {
      if (urlStr.matches(oneSkipPattern)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    Log.d("dqs", ">>>>>>>>>>>> onPageFinished " + url);
    // Pages passing the filter get the script evaluated again after load, and their view is no
    // longer skipped; other views are recorded so setSpeed skips them, once per finished page.
    if (urlFilter.shouldInjectUrl(url)) {
      SpeedInjector.getInstance().injectedViewHashes.removeAll(
          Collections.singleton(webView.hashCode()));
      String snippet = ScriptProvider.getScript("68c111b1e7df6b35ab768a2abacffc69");
      String js = String.format(snippet, snippet);
      webView.evaluateJavascript(js, null);
    } else {
      SpeedInjector.getInstance().injectedViewHashes.add(webView.hashCode());
    }
    super.onPageFinished(webView, url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    return super.shouldOverrideUrlLoading(webView, url);
  }

  @Override
  public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
    Log.d("dqs", ">>>>>>>>>>>> onPageStarted " + url);
    super.onPageStarted(webView, url, bitmap);
  }

  @Override
  public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
      WebResourceError webResourceError) {
    Log.d("dqs", ">>>>>>>>>>>> onReceivedError " + webResourceError.getDescription());
    super.onReceivedError(webView, webResourceRequest, webResourceError);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
    // Every navigation URL is recorded with urlFilter before delegating.
    if (webResourceRequest.getUrl() != null) {
      urlFilter.addHtmlUrl(webResourceRequest.getUrl().toString());
    }
    return super.shouldOverrideUrlLoading(webView, webResourceRequest);
  }
}
