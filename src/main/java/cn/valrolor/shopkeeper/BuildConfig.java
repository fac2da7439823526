package cn.valrolor.shopkeeper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.valrolor.shopkeeper.ruyi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor_ruyi_huntun_hw";
  public static final int VERSION_CODE = 496;
  public static final String VERSION_NAME = "7.5.250613.ruyi";
}
