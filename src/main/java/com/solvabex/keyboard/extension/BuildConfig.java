package com.solvabex.keyboard.extension;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solvabex.keyboard.extension";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 528;
  public static final String VERSION_NAME = "18.0.932";
}
