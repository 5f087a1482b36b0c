package com.cydator.sdk.common.base.lifecycle;

import android.app.Application;

public class GmLifecycleUtils {
  /** The running Application, set by SdkBootstrap.init(). */
  public static Application application = null;
}
