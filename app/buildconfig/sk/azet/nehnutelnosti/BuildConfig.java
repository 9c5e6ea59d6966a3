package ${app.package};

/** Build settings, filled from the Maven properties of the parent pom (override with -Dname=value). */
public final class BuildConfig {
    public static final boolean DEBUG = ${app.debug};
    public static final String APPLICATION_ID = "${app.package}";
    public static final String FLAVOR = "${app.flavor}";
    public static final String VERSION_NAME = "${app.versionName}";
    /** Base URL of the listings API. */
    public static final String API_BASE_URL = "${app.apiBaseUrl}";
    /** Base URL of the login server. */
    public static final String API_LOGIN_SERVER_URL = "${app.apiLoginServerUrl}";
}
