/*
 * Maps URLs to files in a web-cache folder under the app's cache directory, and reads, writes and
 * wraps those files for a client that serves static resources from them. A path counts as
 * cacheable when it ends in one of MIME_TYPES' extensions and contains no /api/. hashKey turns a
 * URL, normalized by dropping its fragment, into a fixed 32-digit hex name. Cached bytes are read
 * whole into memory and handed back as a WebResourceResponse carrying the MIME type. The two
 * atomic counters are only held here; callers add to them.
 */
package com.example.sumxuyangsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps the files that CacheWebViewClient serves, one per normalized URL, in a folder under the
 * app's cache directory, and counts what it downloads.
 */
public class WebCacheManager {
    /** Extension to MIME type for each cacheable extension. */
    public static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        // Extensions and MIME types alternate. The array must keep an even length, or the loop
        // reads past its end. A repeated extension would keep the later type.
        String[] pairs = {
                "js", "application/javascript", "mjs", "application/javascript", "css", "text/css",
                "json", "application/json", "wasm", "application/wasm",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/bmp", "ico", "image/x-icon", "svg", "image/svg+xml",
                "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf",
                "mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg", "m4a", "audio/mp4"};
        // The map must be filled here, before CACHEABLE_PATH is built from its keys, because
        // static initializers run in text order.
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** Found in the path of a static resource by its extension. */
    public static final Pattern CACHEABLE_PATH = Pattern.compile(
            "\\.(" + TextUtils.join("|", MIME_TYPES.keySet()) + ")$", Pattern.CASE_INSENSITIVE);

    /** Paths that load fresh although their extension is cacheable. */
    public static final Pattern EXCLUDED_PATH = Pattern.compile("/api/", Pattern.CASE_INSENSITIVE);

    /**
     * Atomic, so increments from concurrent request threads are not lost.
     */
    public final AtomicInteger downloadCount = new AtomicInteger();
    public final AtomicLong downloadedBytes = new AtomicLong();

    private final File cacheDir;

    public WebCacheManager(Context context) {
        // mkdirs returns false instead of throwing when the folder exists or can't be made. A
        // missing folder shows up later as a logged write failure.
        cacheDir = new File(context.getCacheDir(), "web-cache");
        cacheDir.mkdirs();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    /** The URL without its fragment. */
    public static String normalizeUrl(String url) {
        // Only the first # counts: "a.js#x#y" gives "a.js", so "a.js" and "a.js#x" share one file.
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    public static String hashKey(String key) throws NoSuchAlgorithmException {
        // The digest is read as an unsigned number, and %032x pads it with leading zeros, so the
        // name is always 32 hex digits.
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The lower-case extension of the path's last segment, "" where there is none. */
    public static String getExtension(String path) {
        // With no slash, lastIndexOf gives -1 and +1 keeps the whole path. A dot in a folder is
        // ignored: "/v1.2/app" gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A trailing dot also gives "", and "A.JS" gives "js".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The stored bytes, unzipped when gz; null when they can't be read. */
    public InputStream openCachedFile(File file, boolean gz) {
        // The file is read fully and closed before returning, so the caller's stream doesn't
        // depend on the file.
        try (InputStream in = new FileInputStream(file)) {
            return new ByteArrayInputStream(readAll(gz ? new GZIPInputStream(in) : in));
        } catch (IOException e) {
            Log.w("WebCache", "Cache read failed", e);
            return null;
        }
    }

    /** Stores the bytes unless Cache-Control says no-store. */
    public void writeCache(File file, byte[] bytes, String cacheControl) {
        // This is a substring test, so "no-store" anywhere in the header, in any case, skips the
        // write. A null header stores.
        if (cacheControl != null && cacheControl.toLowerCase(Locale.ROOT).contains("no-store")) {
            return;
        }
        // An existing file is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.w("WebCache", "Cache write failed", e);
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks and leaves closing in to the caller.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static WebResourceResponse responseFromStream(InputStream in, String mime) {
        // The encoding is left null for every type, binary or text.
        return new WebResourceResponse(mime, null, in);
    }

    public static WebResourceResponse responseFromBytes(byte[] bytes, String mime) {
        // ByteArrayInputStream reads the given array without copying it.
        return responseFromStream(new ByteArrayInputStream(bytes), mime);
    }
}
