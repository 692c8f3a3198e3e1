package com.dorvador.ads.mediation.applovin;

public final class BuildConfig
{
    public final static String LIBRARY_PACKAGE_NAME = "com.dorvador.ads.mediation.applovin";
    public final static boolean DEBUG = false;

    public final static String VERSION_CODE = "2.7.0";
    public final static String ADAPTER_VERSION = "2.7.0";

    public final static String BUILD_TYPE = "release";
}
