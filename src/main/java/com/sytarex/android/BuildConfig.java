package com.sytarex.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sytarex.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app360";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "";
}
