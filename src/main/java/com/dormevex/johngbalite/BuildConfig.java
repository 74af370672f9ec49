package com.dormevex.johngbalite;

/**
 * Build config for release configuration
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dormevex.johngbalite";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4140;
  public static final String VERSION_NAME = "v4.14";
}
