/*
 * Static build constants: application id com.tordevio.ss, release build type, version code 13 and
 * version name 1.1.5.
 */
package com.tordevio.ss;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tordevio.ss";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.tordevio.ss";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.1.5";
}
