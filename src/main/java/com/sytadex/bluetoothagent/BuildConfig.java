package com.sytadex.bluetoothagent;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sytadex.bluetoothagent";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.11.0";
}
