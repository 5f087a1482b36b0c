package com.cydator.web;

import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;

import com.cydator.bootstrap.SdkBootstrap;
import com.cydator.script.ScriptProvider;
import com.cydator.util.X5WebViewChecker;
import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pushes speed and enable settings into every registered WebView by calling window.__sg_setSpeed
 * and window.__sg_setEnable, for both X5 and system WebViews; other view types are ignored.
 */
public class SpeedInjector {
    /**
     * Weak references let registered views be collected; cleared entries are skipped but stay in
     * the list.
     */
    public static List<WeakReference<View>> webViews = new ArrayList<>();

    /**
     * 记录页面不需要注入脚本的 view 的 hashCode，设置速度时跳过这些 view
     */
    public final ArrayList<Integer> injectedViewHashes = new ArrayList<>();

    public SpeedInjector() {
    }

    public static SpeedInjector instance = null;

    /**
     * Lazily creates one shared instance on first call, without synchronization.
     */
    public static SpeedInjector getInstance() {
        if (instance == null) {
            instance = new SpeedInjector();
        }
        return instance;
    }

    /**
     * Views listed in injectedViewHashes are skipped. Each other view is first probed for the
     * setter; if it is missing, the provided script is evaluated and the setter is called only
     * from that evaluation's callback, so it exists by then.
     */
    public void setSpeed(final float speed) {
        SdkBootstrap.init();
        for (WeakReference<View> viewRef : webViews) {
            View view = viewRef.get();
            if (view != null && !injectedViewHashes.contains(view.hashCode())) {
                // Locale.US keeps '.' as the decimal separator; %f gives six decimals, so 1.5
                // becomes "window.__sg_setSpeed(1.500000);".
                String js =
                        String.format(Locale.US, "window.__sg_setSpeed(%f);", speed);
                if (X5WebViewChecker.isX5View(view)) {
                    WebView x5View = (WebView) view;
                    x5View.evaluateJavascript("typeof window.__sg_setSpeed === 'function' ? 'YES_JS' : 'NO_JS';", new com.tencent.smtt.sdk.ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                            // evaluateJavascript hands back the result JSON-encoded, so "NO_JS"
                            // arrives in quotes; contains() matches it either way.
                            if (result.contains("NO_JS")) {
                                Log.d("dqs", ">>>>>>>>>>>>>>x5 check js not inject");
                                String script = ScriptProvider.getScript("68c111b1e7df6b35ab768a2abacffc69");
                                String formattedScript = String.format(script, script);
                                x5View.evaluateJavascript(formattedScript, new com.tencent.smtt.sdk.ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        x5View.evaluateJavascript(js, null);
                                    }
                                });
                            } else {
                                Log.d("dqs", ">>>>>>>>>>>>>>check js inject");
                                x5View.evaluateJavascript(js, null);
                            }
                        }
                    });
                } else if (view instanceof android.webkit.WebView) {
                    final android.webkit.WebView systemWebView = (android.webkit.WebView) view;
                    systemWebView.evaluateJavascript(
                            "typeof window.__sg_setSpeed === 'function' ? 'YES_JS' : 'NO_JS';",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String result) {
                                    if (result.contains("NO_JS")) {
                                        Log.d("dqs", ">>>>>>>>>>>>>>check js not inject");
                                        String script = ScriptProvider.getScript("68c111b1e7df6b35ab768a2abacffc69");
                                        String formattedScript = String.format(script, script);
                                        systemWebView.evaluateJavascript(formattedScript, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                                systemWebView.evaluateJavascript(js, null);
                                            }
                                        });
                                    } else {
                                        Log.d("dqs", ">>>>>>>>>>>>>>check js inject");
                                        systemWebView.evaluateJavascript(js, null);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Unlike setSpeed, this neither checks that the setter exists nor honours injectedViewHashes;
     * with no callback, a failure in the page goes unseen.
     */
    public void setEnable(final boolean enable) {
        SdkBootstrap.init();
        for (WeakReference<View> viewRef : webViews) {
            View view = viewRef.get();
            if (view != null) {
                String js =
                        String.format(Locale.US, "window.__sg_setEnable(%s);", enable ? "true" : "false");
                if (X5WebViewChecker.isX5View(view)) {
                    WebView x5View = (WebView) view;
                    x5View.evaluateJavascript(js, null);
                } else if (view instanceof android.webkit.WebView) {
                    ((android.webkit.WebView) view).evaluateJavascript(js, null);
                }
            }
        }
    }
}
