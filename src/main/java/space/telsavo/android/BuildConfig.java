package space.telsavo.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "space.telsavo.android";
    public static final String BUILD_TYPE = "debug";
    public static final String DEFAULT_API_URL = "https://api-server.example";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String TELEGRAM_BOT_USERNAME = "demoPairingBot";

    public static final Boolean DIRECT_UPDATE_ENABLED = Boolean.parseBoolean("true");
}
