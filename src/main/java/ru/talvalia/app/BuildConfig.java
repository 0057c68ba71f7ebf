package ru.talvalia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.talvalia.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "1.5.7";
    public static final String PORTAL_BASE = "https://api.portal.example";
    public static final String UPDATE_BASE = "https://dl.portal.example/app";
    public static final boolean SELF_UPDATE = true;
    public static final boolean P50 = false;
}
