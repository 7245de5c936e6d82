package online.telderia.floravivo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "online.telderia.floravivo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "advanced";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "0.5.77";
  public static final String EDITION = "advanced";
  public static final boolean MODEL_PHONE_ACTIONS = true;
  public static final boolean FLOATING_COMPANION_DEFAULT = true;
  public static final boolean HANDS = true;
  public static final boolean BASIC = false;
  public static final boolean SERVICE_DISCLOSURE = false;
  public static final String TEST_BROADCAST_SECRET = "";
  public static final String UPDATE_FEED = "https://updates.example/flora/latest.json";
}
