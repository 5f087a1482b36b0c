package com.example.sumxuyangsdk;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Serves GET http(s) requests for cacheable, non-excluded paths from the manager's cache
 * directory, downloading and storing on a miss; returning null lets the WebView load the request
 * itself.
 */
public class CacheWebViewClient extends WebViewClient {
    private final WebCacheManager manager;

    public CacheWebViewClient(WebCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Any exception ends in null, so a cache fault falls back to a normal load instead of
        // failing the request.
        try {
            if (!"GET".equalsIgnoreCase(request.getMethod())) return null;

            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            String path = uri.getPath();

            if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || path == null) {
                return null;
            }
            // Only cacheable paths that are not excluded
            if (!WebCacheManager.CACHEABLE_PATH.matcher(path).find() || WebCacheManager.EXCLUDED_PATH.matcher(path).find()) {
                return null;
            }

            // The file name is the hash of the normalized URL, so URLs that normalize alike share
            // one entry; hash "ab12" with extension "js" gives "ab12.js" and "ab12.js.gz".
            String key = WebCacheManager.normalizeUrl(uri.toString());
            String hash = WebCacheManager.hashKey(key);
            String ext = WebCacheManager.getExtension(path);
            String name = ext.isEmpty() ? hash : hash + "." + ext;
            String mime = WebCacheManager.MIME_TYPES.get(ext);
            if (mime == null) mime = "application/octet-stream";

            File file = new File(manager.getCacheDir(), name);
            File gzFile = new File(manager.getCacheDir(), name + ".gz");

            // The gzip copy wins over the plain one, and a zero-length file counts as missing and
            // is fetched again.
            boolean useGz = gzFile.exists() && gzFile.length() > 0;
            File readFile = useGz ? gzFile : (file.exists() && file.length() > 0 ? file : null);

            // A null stream from the manager falls through to a fresh download.
            InputStream cachedStream = readFile == null ? null : manager.openCachedFile(readFile, useGz);
            if (cachedStream != null) {
                return WebCacheManager.responseFromStream(cachedStream, mime);
            }

            return download(uri, file, gzFile, mime, request.getRequestHeaders());
        } catch (Exception e) {
            Log.w("WebCache", "Interception failed", e);
            return null;
        }
    }

    private WebResourceResponse download(Uri uri, File cacheFile, File gzFile, String mime, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);

            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (!"Accept-Encoding".equalsIgnoreCase(h.getKey())) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            // The caller's Accept-Encoding is dropped so the server is offered only gzip, the one
            // encoding decoded below.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            // Only a 200 after redirects is cached and served; any other status goes back to the
            // WebView.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            byte[] raw;
            try (InputStream in = conn.getInputStream()) {
                raw = WebCacheManager.readAll(in);
            }

            boolean isGz = "gzip".equalsIgnoreCase(conn.getContentEncoding());
            byte[] toCache = raw;
            byte[] toServe = raw;

            // Gzip bodies are stored compressed in the .gz file, while the WebView gets the
            // decompressed bytes.
            if (isGz) {
                try (InputStream gin = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    toServe = WebCacheManager.readAll(gin);
                }
            }

            manager.writeCache(isGz ? gzFile : cacheFile, toCache, conn.getHeaderField("Cache-Control"));
            manager.downloadCount.incrementAndGet();
            // Counts stored bytes, which for gzip responses is the compressed size.
            manager.downloadedBytes.addAndGet(toCache.length);

            return WebCacheManager.responseFromBytes(toServe, mime);
        } catch (IOException e) {
            Log.w("WebCache", "Download failed", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
