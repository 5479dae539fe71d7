package com.evrovex.screensync.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrovex.screensync.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Odin";
  public static final int VERSION_CODE = 1048;
  public static final String VERSION_NAME = "1.0.48";
  public static final boolean LOG_DEBUG = false;
}
