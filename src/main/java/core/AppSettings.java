/*
 * Holds process-wide static state that other code reads and writes directly: the login flag, one
 * shared Session, LoginInfo and DeviceInfo holder that callers fill in place through the getters,
 * and a domain number. The configured and BLE flags are not kept here but in AppConfig's
 * preferences, so AppConfig.init must have run before those calls.
 */
package core;

/**
 * The login session, the app's flags and the wizard's length rule. The session is filled by
 * MeshHttpConnector.Login.
 */
public class AppSettings {

    /**
     * Public and mutable, so tests and screens set it directly to steer logged-in behaviour.
     */
    public static boolean loggedIn = false;

    /** Feature flag read by the drawer. */
    public static boolean parentalControlEnabled = false;

    private static Boolean walkthroughActive = false;

    /**
     * Created once and never replaced, so every caller of a getter shares the same mutable object
     * and sees the others' writes.
     */
    private static final Session session = new Session();
    private static final LoginInfo loginInfo = new LoginInfo();
    private static final DeviceInfo deviceInfo = new DeviceInfo();
    private static int domain = 0;

    public static class Session {
        public String sessionId;
    }

    public static class LoginInfo {
        public String host;
        public String account;
        public String password;
    }

    public static class DeviceInfo {
        public int countryCode;
        public String uid;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static Session getSession() {
        return session;
    }

    public static LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * Returns the same LoginInfo object as getLoginInfo.
     */
    public static LoginInfo getInstance() {
        return loginInfo;
    }

    public static int getDomain() {
        return domain;
    }

    public static void setDomain(int value) {
        domain = value;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * AppConfig.prefs dereferences the stored context, so calling this before AppConfig.init
     * throws a NullPointerException.
     */
    public static boolean isConfigured() {
        return AppConfig.prefs().getBoolean("configured", false);
    }

    /**
     * apply writes to disk asynchronously, but isConfigured sees the new value at once.
     */
    public static void setConfigured(boolean configured) {
        AppConfig.prefs().edit().putBoolean("configured", configured).apply();
    }

    public static boolean isBleMode() {
        return AppConfig.prefs().getBoolean("ble_mode", false);
    }

    public static void setWalkthroughActive(Boolean active) {
        walkthroughActive = active;
    }

    /**
     * The wizard's length rule: a login name or password must have 1 to 32 characters.
     */
    public static boolean isInvalidLength(String value) {
        // Returns true when the value is invalid; the null check comes first so length is never
        // read on null. Length counts UTF-16 units: "" gives true, 32 characters give false, 33
        // give true.
        return value == null || value.isEmpty() || value.length() > 32;
    }
}
