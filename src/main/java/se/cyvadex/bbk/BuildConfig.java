package se.cyvadex.bbk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "se.cyvadex.bbk.debug";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "google";

  public static final int VERSION_CODE = 50;

  public static final String VERSION_NAME = "5.0.1";

  public static final String THUNDERFOREST_API_KEY = "YOUR_THUNDERFOREST_API_KEY";
}
