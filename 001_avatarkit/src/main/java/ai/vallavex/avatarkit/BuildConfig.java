package ai.vallavex.avatarkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.vallavex.avatarkit";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "1.3.3";
  public static final int SDK_VERSION_CODE = 10305;
}
