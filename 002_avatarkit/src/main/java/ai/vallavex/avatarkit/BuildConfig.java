package ai.vallavex.avatarkit;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    /** Library package name */
    public static final String LIBRARY_PACKAGE_NAME = "ai.vallavex.avatarkit";

    /** Build type (release/debug) */
    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;
    public static final String SDK_VERSION = "1.3.0";
    public static final int SDK_VERSION_CODE = 10300;
}
