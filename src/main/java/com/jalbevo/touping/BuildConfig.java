package com.jalbevo.touping;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jalbevo.touping";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "none";
  public static final String MAP_PROVIDER = "NONE";
  public static final String VERSION_NAME = "2.7.45";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 20746;
}
