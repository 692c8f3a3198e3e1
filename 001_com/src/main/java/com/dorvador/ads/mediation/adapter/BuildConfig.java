package com.dorvador.ads.mediation.adapter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dorvador.ads.mediation.adapter";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION = "2.6.2";
  public static final String VERSION_CODE = ADAPTER_VERSION;
}
