package com.cydator.util;

import android.content.Context;
import android.util.Log;

import com.cydator.log.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Fetches a page as the WebView would, so that it can be served with the speed script.
 */
public class PageInterceptor {
  private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)",
      Pattern.CASE_INSENSITIVE);

  public static class InterceptedPage {
    public final String html;
    public final String encoding;

    public InterceptedPage(String html, String encoding) {
      this.html = html;
      this.encoding = encoding;
    }
  }

  /**
   * GETs the url with the WebView's headers and cookie; only a 200 text/html answer gives a page,
   * decoded by the charset of its Content-Type (utf-8 when it names none). Anything else is null.
   */
  public static InterceptedPage intercept(Context context, String cookie, String url,
      Map<String, String> headers) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      if (headers != null) {
        for (Map.Entry<String, String> h : headers.entrySet()) {
          conn.setRequestProperty(h.getKey(), h.getValue());
        }
      }
      if (cookie != null) {
        conn.setRequestProperty("Cookie", cookie);
      }
      // Only gzip is offered, the one encoding decoded below.
      conn.setRequestProperty("Accept-Encoding", "gzip");
      String type = conn.getContentType();
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || type == null
          || !type.toLowerCase(Locale.ROOT).startsWith("text/html")) {
        return null;
      }
      Matcher m = CHARSET.matcher(type);
      String encoding = m.find() ? m.group(1) : "utf-8";
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream raw = conn.getInputStream();
          InputStream in = "gzip".equalsIgnoreCase(conn.getContentEncoding())
              ? new GZIPInputStream(raw) : raw) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
      return new InterceptedPage(out.toString(encoding), encoding);
    } catch (Exception e) {
      SdkLogger.logError("intercept failed for " + url + ": " + Log.getStackTraceString(e));
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
