package com.ixvoro.photo.app.cutpastephoto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvoro.photo.app.cutpastephoto";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.9.8";
  public static final int VERSION_CODE = 640019;
}
