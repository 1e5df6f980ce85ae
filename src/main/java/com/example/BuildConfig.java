package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.aistudio.top10live.tvlive";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String API_BASE_URL = "http://192.168.0.105/admin/api.php";
  public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";
}
