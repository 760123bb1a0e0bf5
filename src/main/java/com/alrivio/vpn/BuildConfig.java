package com.alrivio.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.anviht.vpn.test";

  public static final String BUILD_TYPE = "distribution";

  public static final int VERSION_CODE = 20201;

  public static final String VERSION_NAME = "2.0.1.29";

  public static final boolean VK_USE_INSTALLED_APP = true;

  public static final boolean YANDEX_NATIVE_LOGIN = true;
}
