package com.ralbevel.jar.ga1000;

/**
 * This class contains information about the current build.
 */
@SuppressWarnings("ALL")
public final class BuildInfo {

  /**
   * Compile-time constants, so code that tests DEBUG has its branches removed in this release
   * build.
   */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.jar.ga1000";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
