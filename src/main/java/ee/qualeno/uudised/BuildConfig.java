package ee.qualeno.uudised;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ee.qualeno.news";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "news";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "3.0.3";
}
