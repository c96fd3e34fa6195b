package com.rennevio.velibco.view;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rennevio.bruxvillo.view";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bruxvillo";
  public static final int VERSION_CODE = 273;
  public static final String VERSION_NAME = "2.7.1";
}
