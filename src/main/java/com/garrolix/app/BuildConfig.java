package com.garrolix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrolix.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.0";
  public static final int VERSION_CODE = 2;
  public static final String APP_CONFIG_PATH = "app-config.php";
  public static final String BOOTSTRAP_URL = "https://bootstrap.example/";
}
