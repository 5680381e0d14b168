package com.pelvinex.kic.sdk.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public BuildConfig() {}
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvinex.kic.sdk.common";
  public static final String BUILD_TYPE = "release";
}
