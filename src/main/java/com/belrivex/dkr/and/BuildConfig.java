package com.belrivex.dkr.and;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrivex.dkr.and";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2025111901;
  public static final String VERSION_NAME = "4.1.0";
}
