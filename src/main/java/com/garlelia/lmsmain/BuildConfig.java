package com.garlelia.lmsmain;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garlelia.lmsmain";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 52101;
  public static final String VERSION_NAME = "5.2.1";
}
