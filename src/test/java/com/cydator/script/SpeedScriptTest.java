/*
 * Runs the shipped speed script in Rhino against a fake window whose clock is the variable t and
 * whose timers only record their delays. At speed 2, timer delays halve, and both clocks run
 * double from the moment the speed is set: t going from 1000 to 1100 reads 1200. With the script
 * disabled, delays and Date.now are real again. Re-enabled at t=1200, t=1300 reads 1500.
 */
package com.cydator.script;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric, as Rhino looks for Android's classes on the class path.
@RunWith(RobolectricTestRunner.class)
public class SpeedScriptTest {
  @Test
  public void timersAndClocksRunAtSetSpeedWhileEnabled() {
    // Context.enter binds a Rhino context to this thread, and the exit in finally must pair with
    // it.
    Context cx = Context.enter();
    try {
      Scriptable scope = cx.initStandardObjects();
      // A page's window whose clock stands at t and whose timers record their delays.
      cx.evaluateString(scope, "var t = 1000, delays = [], frames = [];"
          + "Date.now = function () { return t; };"
          + "var window = { performance: { now: function () { return t; } },"
          + "  requestAnimationFrame: function (fn) { fn(t); },"
          + "  setTimeout: function (fn, delay) { delays.push(delay); },"
          + "  setInterval: function (fn, delay) { delays.push(delay); } };", "page", 1, null);
      // The same resource id the other tests load.
      String script = ScriptProvider.getScript("68c111b1e7df6b35ab768a2abacffc69");
      cx.evaluateString(scope, script, "script", 1, null);
      // w is the page's window, and f is a no-op callback for the timers.
      cx.evaluateString(scope, "var w = window, f = function () {}; w.__sg_setSpeed(2);", "set", 1, null);
      // A second run of the script must neither wrap the timers again nor reset the speed: delays
      // still halve once, giving 500, not 250.
      cx.evaluateString(scope, script, "script", 1, null);
      Object result = cx.evaluateString(scope, "w.setTimeout(f, 1000); w.setInterval(f, 100);"
          + "var at = [Date.now()]; t = 1100; at.push(Date.now(), w.performance.now());"
          + "w.requestAnimationFrame(function (time) { at.push(time); });"
          + "w.__sg_setEnable(false); w.setTimeout(f, 1000); t = 1200; at.push(Date.now());"
          + "w.__sg_setEnable(true); t = 1300; at.push(Date.now());"
          + "delays.join() + ' ' + at.join()", "use", 1, null);
      assertEquals("500,50,1000 1000,1200,1200,1200,1300,1500", Context.toString(result));
    } finally {
      Context.exit();
    }
  }
}
