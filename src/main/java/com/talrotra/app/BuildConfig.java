package com.talrotra.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrotra.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50324;
  public static final String VERSION_NAME = "5.3.24";
}
