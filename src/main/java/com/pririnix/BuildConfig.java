package com.pririnix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.pririnix.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.3";
  // Fields from the variant
  public static final boolean PAID_VERSION = true;
}
