package valmeMex.valmeMex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.appsheet.whitelabel.guid_4eb2d684_51dc_42e8_801d_a4afc7712fa1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whitelabelNonfedramp";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "16.4.1";
  public static final String FLAVOR_dim = "whitelabel";
  public static final boolean W_IS_WHITELABEL = true;
  public static final String W_APPLICATION_GUID = "4eb2d684-51dc-42e8-801d-a4afc7712fa1";
  public static final int W_VERSION_NUMBER = 11;
  public static final String W_WLG = "appsheet-4eb2d684-51dc-42e8-801d-a4afc7712fa1";
  public static final String W_ASHOST = "www.appsheet.com";
  public static final String ENCODED_FIREBASE_API_KEY = "QUw3IHB7PhLsQRGskU0uJ5cpuX05IYW0KGHGzGBPsIxLAA76SnK7";
  public static final String FLAVOR_compliance = "nonfedramp";
}
