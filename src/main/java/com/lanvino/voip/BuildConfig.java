package com.lanvino.voip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telus.voip";
  public static final String BUILD_TYPE = "releaseUnsigned";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 361;
  public static final String VERSION_NAME = "3.8.2";
}
