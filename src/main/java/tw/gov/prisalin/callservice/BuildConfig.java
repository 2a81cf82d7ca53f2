package tw.gov.prisalin.callservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tw.gov.prisalin.callservice";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.8.5";
  public static final int VERSION_CODE = 166;
}
