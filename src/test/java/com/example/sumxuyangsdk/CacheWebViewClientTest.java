/*
 * Checks CacheWebViewClient with WebCacheManager against a local HttpServer. A cacheable asset is
 * downloaded once and then served from its file, and URLs differing only by fragment share that
 * file. Gzipped bodies are stored zipped under a .gz name and served unzipped. 404s, /api/ paths,
 * HTML pages, POSTs and no-store answers are not cached. downloadCount and the folder listing show
 * which requests went out and what was kept.
 */
package com.example.sumxuyangsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.cydator.web.Request;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheWebViewClientTest {
  static String body(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void assetIsDownloadedOnceThenServedFromItsFile() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Echoes the path, gzips .css bodies and marks /fresh answers no-store, so each case differs
    // only by its path.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = ("served " + path).getBytes(StandardCharsets.UTF_8);
      if (path.endsWith(".css")) {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(zipped)) {
          gz.write(body);
        }
        body = zipped.toByteArray();
        exchange.getResponseHeaders().add("Content-Encoding", "gzip");
      }
      if (path.startsWith("/fresh")) {
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
      }
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      WebCacheManager manager = new WebCacheManager(RuntimeEnvironment.getApplication());
      CacheWebViewClient client = new CacheWebViewClient(manager);
      WebView view = new WebView(RuntimeEnvironment.getApplication());

      WebResourceResponse first = client.shouldInterceptRequest(view, new Request(base + "/app.js", "GET"));
      assertEquals("served /app.js", body(first));
      assertEquals("application/javascript", first.getMimeType());
      // The expected name is the MD5 hex of the URL plus .js. Overwriting the file proves the next
      // answer comes from it, not from the server.
      File file = new File(manager.getCacheDir(), WebCacheManager.hashKey(base + "/app.js") + ".js");
      Files.write(file.toPath(), "from file".getBytes(StandardCharsets.UTF_8));
      // The #x is dropped before the lookup, so this reads the same file and the count stays at 1.
      assertEquals("from file", body(client.shouldInterceptRequest(view, new Request(base + "/app.js#x", "GET"))));
      assertEquals(1, manager.downloadCount.get());

      for (int i = 0; i < 2; i++) {
        // Served unzipped both times, although it is stored gzipped.
        assertEquals("served /a.css", body(client.shouldInterceptRequest(view, new Request(base + "/a.css", "GET"))));
      }
      // Kept zipped as it arrived, under a .css.gz name.
      assertTrue(new File(manager.getCacheDir(), WebCacheManager.hashKey(base + "/a.css") + ".css.gz").exists());
      assertEquals(2, manager.downloadCount.get());

      // A 404, an /api/ path and an HTML page are each left to the WebView, and none adds to
      // downloadCount.
      for (String url : Arrays.asList("/missing.js", "/api/data.json", "/index.html")) {
        assertNull(url, client.shouldInterceptRequest(view, new Request(base + url, "GET")));
      }
      assertNull(client.shouldInterceptRequest(view, new Request(base + "/b.js", "POST")));
      // no-store: downloaded both times and never written, so the count reaches 4.
      for (int i = 0; i < 2; i++) {
        assertEquals("served /fresh.js", body(client.shouldInterceptRequest(view, new Request(base + "/fresh.js", "GET"))));
      }
      assertEquals(4, manager.downloadCount.get());
      // Only the app.js and a.css files remain.
      assertEquals(2, manager.getCacheDir().list().length);
    } finally {
      server.stop(0);
    }
  }
}
