package com.talvivel.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvivel.frontline";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "frontline";
  public static final int VERSION_CODE = 239;
  public static final String VERSION_NAME = "1.2.5-FrontLine";
  public static final String APP_VERSION = "1.2.5";
}
