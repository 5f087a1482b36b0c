package com.cydator.sdk.gamehelper;

/**
 * Holds the speed settings that an app sets and that the SDK pushes into its pages.
 */
public class GameSpeedHelper {
  public static GameSpeedHelper instance = null;

  public final ConfigWrapper configWrapper = new ConfigWrapper();

  public static GameSpeedHelper getInstance() {
    if (instance == null) {
      instance = new GameSpeedHelper();
    }
    return instance;
  }

  public ConfigWrapper getConfigWrapper() {
    return configWrapper;
  }

  public static class ConfigWrapper {
    public double speed = 1.0;
    public boolean enable = true;

    public double getSpeed() {
      return speed;
    }

    public boolean isEnable() {
      return enable;
    }

    /** The speed pages are to run at: the set speed while enabled, 1.0 while not. */
    public double getSmartSpeed() {
      return enable ? speed : 1.0;
    }
  }
}
