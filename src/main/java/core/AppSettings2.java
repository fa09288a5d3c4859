package core;

/**
 * Router status and feature flags shown in the drawer, and the wizard's length rule.
 */
public class AppSettings2 {
    public static String status = "";
    public static boolean parentalControlEnabled = false;

    /**
     * A login name or password must have 1 to 32 characters.
     */
    public static boolean isInvalidLength(String value) {
        return value == null || value.isEmpty() || value.length() > 32;
    }
}
