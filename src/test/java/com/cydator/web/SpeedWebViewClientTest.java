/*
 * Tests SpeedWebViewClient, which wraps the app's X5 client. It checks that the script is added to
 * HTML the app's client answers with. When the app's client answers null, recorded navigations are
 * fetched with the WebView cookie and served with the script. The script also runs on pages whose
 * recorded load finished, and every callback still reaches the app's client. AppClient supplies
 * answers and logs callbacks, a local HttpServer plays the site, and Robolectric shadows record
 * what views evaluated.
 */
package com.cydator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.ValueCallback;

import com.cydator.script.ScriptProvider;
import com.cydator.sdk.gamehelper.GameSpeedHelper;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SpeedWebViewClientTest {
  /**
   * The opening of the script tag the client inserts; assertions find the script by it.
   */
  static final String MARK = "<script sg ";
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * One X5 view for a test's requests; its inner system view carries the shadow.
   */
  final WebView view = new WebView(context);

  /** The app's own client: answers with a set response and records the callbacks it gets. */
  static class AppClient extends WebViewClient {
    WebResourceResponse answer;
    final List<String> calls = new ArrayList<>();

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
      // Null until a test sets it, which leaves the request to the SDK's own fetch.
      return answer;
    }
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      calls.add("override");
      // Returning true lets a test see that the wrapper hands back the app's answer.
      return true;
    }
    @Override public void onPageStarted(WebView v, String s, Bitmap b) { calls.add("started"); }
    @Override public void onPageFinished(WebView v, String s) { calls.add("finished"); }
    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
      calls.add("error");
    }
  }

  /**
   * Decodes by the response's own encoding, so a wrong charset shows up as a mismatch.
   */
  static String body(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), response.getEncoding());
  }

  /**
   * Wraps a page as a utf-8 text/html answer, as the app's client would give it.
   */
  static WebResourceResponse html(String page) {
    return new WebResourceResponse("text/html", "utf-8",
        new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void appHtmlAnswerGetsScriptOnceBeforeLastBody() throws Exception {
    AppClient app = new AppClient();
    SpeedWebViewClient client = new SpeedWebViewClient(app);
    Request request = new Request("https://game.example/index.html", "GET");

    // With two </body> tags the script goes only before the last one, so "<p>a</body> x" stays as
    // it was.
    app.answer = html("<p>a</body> x</body>");
    String served = body(client.shouldInterceptRequest(view, request));
    assertTrue(served.startsWith("<p>a</body> x" + MARK) && served.endsWith("</script>\n</body>"));
    // Fed back, the served page comes out unchanged, because a page already carrying the mark gets
    // no second script.
    app.answer = html(served);
    assertEquals(served, body(client.shouldInterceptRequest(view, request)));
    // Without </body> the script is appended at the end.
    app.answer = html("<p>b");
    served = body(client.shouldInterceptRequest(view, request));
    assertTrue(served.startsWith("<p>b" + MARK) && served.endsWith("</script>\n"));
    // A non-HTML answer comes back as the same object, untouched.
    app.answer = new WebResourceResponse("text/css", "utf-8", new ByteArrayInputStream(new byte[1]));
    assertSame(app.answer, client.shouldInterceptRequest(view, request));
  }

  @Test
  public void recordedPageIsFetchedWithCookieAndServedWithScriptThenSpeedIsPushed()
      throws Exception {
    List<String> cookies = new ArrayList<>();
    // Port 0 picks a free port. The handler records each request's Cookie, so the list also counts
    // fetches.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
      String path = exchange.getRequestURI().getPath();
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      // Every answer is gzipped ISO-8859-1, so the client must unzip it and decode by the charset
      // header; é is one byte here and would not survive a UTF-8 decode.
      try (OutputStream gz = new GZIPOutputStream(page)) {
        gz.write("<body>caf\u00e9</body>".getBytes(StandardCharsets.ISO_8859_1));
      }
      exchange.getResponseHeaders().add("Content-Type",
          path.endsWith(".txt") ? "text/plain" : "text/html; charset=ISO-8859-1");
      exchange.getResponseHeaders().add("Content-Encoding", "gzip");
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, page.size());
      exchange.getResponseBody().write(page.toByteArray());
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      SpeedWebViewClient client = new SpeedWebViewClient(new AppClient());
      List<String> given = new ArrayList<>();
      // Records every evaluation and always answers "YES_JS", so speed pushes go straight to the
      // setter.
      android.webkit.WebView page = new android.webkit.WebView(context) {
        @Override public void evaluateJavascript(String js, ValueCallback<String> callback) {
          given.add(js);
          if (callback != null) callback.onReceiveValue("\"YES_JS\"");
        }
      };
      // Leaves this page as the only registered view.
      SpeedInjector.webViews.clear();
      SpeedInjector.webViews.add(new WeakReference<>(page));
      // The cookie store the WebView uses; the client must send this cookie with its fetch.
      android.webkit.CookieManager.getInstance().setCookie(base + "/game.html", "sid=7");
      // Navigations record all five URLs, yet only the first is ever served.
      List<String> recorded = Arrays.asList(base + "/game.html", base + "/missing.html",
          base + "/notes.txt", base + "/app.js", "https://app.example/select?x");
      for (String url : recorded) {
        // This only records the URLs; nothing is fetched yet, as the single cookie entry below
        // shows.
        client.shouldOverrideUrlLoading(view, new Request(url, "GET"));
      }

      WebResourceResponse served = client.shouldInterceptRequest(view, new Request(recorded.get(0), "GET"));
      assertTrue(body(served).startsWith("<body>caf\u00e9" + MARK));
      // The response keeps the page's charset, so the WebView decodes é correctly.
      assertEquals("ISO-8859-1", served.getEncoding());
      assertEquals(Arrays.asList("sid=7"), cookies);
      // The speed is set on the helper directly and the main looper idled for a second, so the
      // SDK's own queued update reaches the page. The speed is set back to 1 because the helper is
      // a shared singleton.
      GameSpeedHelper.getInstance().getConfigWrapper().speed = 2;
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      GameSpeedHelper.getInstance().getConfigWrapper().speed = 1;
      assertTrue(given.contains("window.__sg_setSpeed(2.000000);"));

      // A POST to a recorded URL and a GET to an unrecorded one are both left to the WebView.
      assertNull(client.shouldInterceptRequest(view, new Request(recorded.get(0), "POST")));
      assertNull(client.shouldInterceptRequest(view, new Request(base + "/other.html", "GET")));
      for (String url : recorded.subList(1, recorded.size())) {
        assertNull(url, client.shouldInterceptRequest(view, new Request(url, "GET")));
      }
      // Three fetches in all: the page, the 404 and the text file. app.js never reaches the
      // server.
      assertEquals(3, cookies.size());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void finishedRecordedPageEvaluatesScriptAndOtherViewsArePassedOverUntilOneFinishes() {
    AppClient app = new AppClient();
    SpeedWebViewClient client = new SpeedWebViewClient(app);
    WebView other = new WebView(context);
    ShadowWebView gamePage = shadowOf((android.webkit.WebView) view.getView());
    ShadowWebView otherPage = shadowOf((android.webkit.WebView) other.getView());
    String url = "https://game.example/play.html";
    Request request = new Request(url, "GET");

    // The app's true is passed back.
    assertTrue(client.shouldOverrideUrlLoading(view, request));
    client.onPageStarted(view, url, null);
    // Finishing a recorded URL evaluates the whole script on that page.
    client.onPageFinished(view, url);
    assertEquals(ScriptProvider.getScript("68c111b1e7df6b35ab768a2abacffc69"),
        gamePage.getLastEvaluatedJavascript());
    // A page that wasn't recorded gets no script, but the app still sees the callback.
    client.onPageFinished(other, "https://game.example/other.html");
    client.onReceivedError(view, request, new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "lost"; }
    });
    // Every callback reached the app in order, whether or not the SDK acted on it.
    assertEquals(Arrays.asList("override", "started", "finished", "finished", "error"), app.calls);

    SpeedInjector.webViews.clear();
    SpeedInjector.webViews.add(new WeakReference<>(view));
    SpeedInjector.webViews.add(new WeakReference<>(other));
    // Only the view whose recorded page finished is probed; the other gets nothing yet.
    SpeedInjector.getInstance().setSpeed(3f);
    assertEquals(SpeedInjectorTest.PROBE, gamePage.getLastEvaluatedJavascript());
    assertNull(otherPage.getLastEvaluatedJavascript());

    // Finishing an unrecorded page still leaves the view out; recording a URL and finishing it
    // brings it in.
    client.onPageFinished(other, "https://game.example/other.html");
    client.shouldOverrideUrlLoading(other, new Request(url, "GET"));
    client.onPageFinished(other, url);
    // setSpeed with the unchanged 3 still sends a probe, this time reaching the other view.
    SpeedInjector.getInstance().setSpeed(3f);
    assertEquals(SpeedInjectorTest.PROBE, otherPage.getLastEvaluatedJavascript());
  }
}
