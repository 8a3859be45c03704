package io.lookback.awesome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.lookback.awesome";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 931;
  public static final String VERSION_NAME = "0.9.31";
  // Fields from build type: release
  public static final boolean debugSentry = false;
  public static final boolean logglyEnabled = true;
  public static final int logglyThreshold = 4;
  public static final int logglyUploadInterval = 1800;
}
