package com.renlenia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renlenia.app.preview";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026101801;
  public static final String VERSION_NAME = "managed-v24.22";
  public static final String APK_CERT_SHA256 = "057c80c1414efd6f9fa3ec7cdbb076210badcdb79c7eae0d5e26135f0d555a74";
  public static final String RELEASE_PUBLIC_KEY = "VxX9lxne+AQ8r6q9/NsjXkavAYXcOCj2OPvc1hWnAEQ=";
  public static final String SERVER_URL = "https://app.example";
}
