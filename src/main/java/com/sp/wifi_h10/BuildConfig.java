package com.sp.wifi_h10;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
