package de.velrerix.chroniva;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.velrerix.chroniva";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String API_URL = "https://server.chroniva.example/api/mobile.php";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.0.12";
}
