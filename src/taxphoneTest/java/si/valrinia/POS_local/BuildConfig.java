package si.valrinia.POS_local;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "si.valrinia.POS_local.taxphoneTest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taxphoneTest";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "2.0.7-taxphoneTest";
  public static final String SERVER_URL = "https://production.server.com";
  // Fields from product flavor: taxphoneTest
  public static final String UPDATE_APK_URL = "https://updates.example/media/next/latest/v2/TaxphoneBiroboxVersion/Taxphone.apk";
  public static final String UPDATE_URL = "https://updates.example/media/next/latest/v2/TaxphoneBiroboxVersion/Versions.json";
  public static final String UPDATE_VERSION_KEY = "Taxphone";
}
