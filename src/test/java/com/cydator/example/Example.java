/*
 * Drives the SDK the way an app would, against URLs given as system properties, and prints what
 * each step produced instead of asserting. An X5 WebView with SpeedWebViewClient navigates to the
 * page and has the request intercepted. The page then finishes, and the view gets a speed change
 * whose probe is answered first as a missing script, then as present. A system WebView with
 * CacheWebViewClient then asks for the asset twice, and the download count and cache folder
 * listing show whether the second answer came from the file.
 */
package com.cydator.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.cydator.web.Request;
import com.cydator.web.SpeedInjector;
import com.cydator.web.SpeedWebViewClient;
import com.example.sumxuyangsdk.CacheWebViewClient;
import com.example.sumxuyangsdk.WebCacheManager;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Plays an app that loads the SDK into its WebViews, under Robolectric, outside the test run:
 * mvn -B test -Dtest=Example -Dpage=http://127.0.0.1:8000/index.html -Dasset=http://127.0.0.1:8000/app.js
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    // Both come from -D options and are null when left out.
    String page = System.getProperty("page");
    String asset = System.getProperty("asset");
    Context context = RuntimeEnvironment.getApplication();

    // An X5 WebView with the speed client, navigating to the page.
    WebView x5 = new WebView(context);
    SpeedWebViewClient speedClient = new SpeedWebViewClient(new WebViewClient());
    x5.setWebViewClient(speedClient);
    // Registered by hand, so setSpeed reaches this view. Only a weak reference is kept, so the
    // view must stay reachable, as x5 does here.
    SpeedInjector.webViews.add(new WeakReference<>(x5));
    Request navigation = new Request(page, "GET");
    // The navigation has to be recorded through shouldOverrideUrlLoading first. Only recorded URLs
    // are fetched and served with the script.
    speedClient.shouldOverrideUrlLoading(x5, navigation);
    WebResourceResponse served = speedClient.shouldInterceptRequest(x5, navigation);
    System.out.println("== page served ==\n" + (served == null ? "(not intercepted)"
        : new String(served.getData().readAllBytes(), served.getEncoding())));
    // The X5 view's inner system WebView carries the Robolectric shadow that reports evaluated
    // JavaScript.
    ShadowWebView view = shadowOf((android.webkit.WebView) x5.getView());
    speedClient.onPageFinished(x5, page);
    System.out.println("== given on page finished ==\n" + view.getLastEvaluatedJavascript());

    SpeedInjector.getInstance().setSpeed(2f);
    System.out.println("== probe ==\n" + view.getLastEvaluatedJavascript());
    // Answering the probe as "NO_JS" makes the injector send the script. The null answer after it
    // brings the speed call.
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"NO_JS\"");
    System.out.println("== given on NO_JS ==\n" + view.getLastEvaluatedJavascript());
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    System.out.println("== given next ==\n" + view.getLastEvaluatedJavascript());

    // A system WebView with the cache client, asking for the asset twice.
    android.webkit.WebView system = new android.webkit.WebView(context);
    WebCacheManager manager = new WebCacheManager(context);
    CacheWebViewClient cacheClient = new CacheWebViewClient(manager);
    system.setWebViewClient(cacheClient);
    // For a cacheable asset the first round downloads and the second is served from the file,
    // leaving downloadCount at 1.
    for (int i = 1; i <= 2; i++) {
      android.webkit.WebResourceResponse asked =
          cacheClient.shouldInterceptRequest(system, new Request(asset, "GET"));
      System.out.println("== asset, request " + i + " ==\n" + (asked == null ? "(not served)"
          : new String(asked.getData().readAllBytes(), StandardCharsets.UTF_8))
          + "\ndownloadCount: " + manager.downloadCount.get());
    }
    System.out.println("cache files: " + Arrays.toString(manager.getCacheDir().list()));
  }
}
