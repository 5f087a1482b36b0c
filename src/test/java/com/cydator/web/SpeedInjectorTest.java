/*
 * Checks how SpeedInjector pushes settings into registered views. On setSpeed each view first gets
 * PROBE. A "NO_JS" answer brings the script, and the next answer brings the setter call, while
 * "YES_JS" brings the setter at once. setEnable goes straight to every view with no probe.
 * Robolectric shadows stand in for the pages, and the test answers each pending evaluateJavascript
 * callback by hand.
 */
package com.cydator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.cydator.script.ScriptProvider;
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class SpeedInjectorTest {
  /**
   * The first expression each view is sent; its value tells whether the script is already on the
   * page.
   */
  static final String PROBE = "typeof window.__sg_setSpeed === 'function' ? 'YES_JS' : 'NO_JS';";

  /** Answers the view's pending callback as the page would; gives what the view got next. */
  static String answer(ShadowWebView view, String value) {
    // Answering can make the injector evaluate more script, so the last script is read after the
    // answer.
    view.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    return view.getLastEvaluatedJavascript();
  }

  @Test
  public void probeBringsScriptOnlyWhereMissingThenSetterAndEnableReachesBoth() {
    Context context = RuntimeEnvironment.getApplication();
    WebView x5 = new WebView(context);
    android.webkit.WebView system = new android.webkit.WebView(context);
    ShadowWebView x5Page = shadowOf((android.webkit.WebView) x5.getView());
    ShadowWebView systemPage = shadowOf(system);
    // The list is static and shared across tests, so it is cleared to hold only these two views.
    SpeedInjector.webViews.clear();
    SpeedInjector.webViews.add(new WeakReference<>(x5));
    SpeedInjector.webViews.add(new WeakReference<>(system));
    String script = ScriptProvider.getScript("68c111b1e7df6b35ab768a2abacffc69");

    SpeedInjector.getInstance().setSpeed(2f);
    // setSpeed alone leaves the running Application recorded.
    assertNotNull(GmLifecycleUtils.application);
    assertEquals(PROBE, x5Page.getLastEvaluatedJavascript());
    assertEquals(script, answer(x5Page, "\"NO_JS\""));
    // The speed is written with six decimals, so 2f becomes 2.000000.
    assertEquals("window.__sg_setSpeed(2.000000);", answer(x5Page, "null"));
    assertEquals("window.__sg_setSpeed(2.000000);", answer(systemPage, "\"YES_JS\""));

    // Each change probes every view again, even one that already has the script.
    SpeedInjector.getInstance().setSpeed(1.5f);
    assertEquals("window.__sg_setSpeed(1.500000);", answer(x5Page, "\"YES_JS\""));
    assertEquals(script, answer(systemPage, "\"NO_JS\""));
    assertEquals("window.__sg_setSpeed(1.500000);", answer(systemPage, "null"));

    // With no probe and no callback, the enable call is the last script each view got.
    SpeedInjector.getInstance().setEnable(false);
    assertEquals("window.__sg_setEnable(false);", x5Page.getLastEvaluatedJavascript());
    assertEquals("window.__sg_setEnable(false);", systemPage.getLastEvaluatedJavascript());
  }
}
