package io.ixvabex.shield;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.ixvabex.shield.y888";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "y888";
  public static final String CHANNEL_CODE = "y888";
  public static final int VERSION_CODE = 3080000;
  public static final String VERSION_NAME = "3.8";
}
