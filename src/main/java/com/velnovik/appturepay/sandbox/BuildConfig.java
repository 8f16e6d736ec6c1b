package com.velnovik.appturepay.sandbox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnovik.appturepay.sandbox";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "12030";
  public static final int VERSION_CODE = 120300000;
}
