package com.cydator.bootstrap;

import android.app.Application;
import android.util.Log;

import com.cydator.log.SdkLogger;
import com.cydator.sdk.common.base.lifecycle.GmLifecycleUtils;

/**
 * The SDK's start: the first call records the running Application, later calls do nothing.
 */
public class SdkBootstrap {
  public static boolean initialized = false;

  public static void init() {
    if (initialized) {
      return;
    }
    initialized = true;
    try {
      // No Context is handed in, so the framework is asked for the current Application.
      GmLifecycleUtils.application = (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (Exception e) {
      SdkLogger.logError(Log.getStackTraceString(e));
    }
  }
}
