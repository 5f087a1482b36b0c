/*
 * Sends SDK error messages to Android's error log under the tag "sdkdev".
 */
package com.cydator.log;

import android.util.Log;

public class SdkLogger {
  public static boolean debug = false;

  public static void logError(String msg) {
    Log.e("sdkdev", msg);
  }
}
