package com.pelvinex.kic.sdk.connector;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  
  public static final boolean DEBUG = false;
  
  public static final Boolean EnableLogs = false;
  
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvinex.kic.sdk.connector";
  
  public static final String merchantSdkConnectorVersion = "25.06.20";
}
