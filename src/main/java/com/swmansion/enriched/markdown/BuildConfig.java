package com.swmansion.enriched.markdown;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.swmansion.enriched.markdown";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_CODE_HIGHLIGHT = true;
  public static final boolean ENABLE_VIDEO = true;
  public static final boolean ENABLE_MATH = true;
}
