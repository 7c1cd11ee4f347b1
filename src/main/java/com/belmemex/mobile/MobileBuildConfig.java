/*
 * Static build constants for a release build of the google flavor with application id
 * com.belmemex.mobile, readable without an instance.
 */
package com.belmemex.mobile;

public final class MobileBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belmemex.mobile";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.belmemex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
