package com.torrerel.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrerel.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 212;
  public static final String VERSION_NAME = "0.17.65";
  public static final String OTA_MANIFEST_BASE = "https://updates.example";
  public static final String OTA_PUBLIC_KEY = "MCowBQYDK2VwAyEA9ctxLSFbKHFzsMoqZHAKUrHsJl3yg/Y/XBml8hPMtTo=";
  public static final String OTA_RUNTIME_VERSION = "3b59d30b3b98879f60d00ef9f163c3d6e259b28c831455f4db30c706287eac8d";
  public static final String OTA_GIT_SHA = "35af28a26dbb47da8edfc237cf7d7928f60532cd";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
}
