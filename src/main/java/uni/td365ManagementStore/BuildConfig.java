package uni.td365ManagementStore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.td365ManagementStore";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 203580;
  public static final String VERSION_NAME = "2.0.35.8";
}
