package core;

import java.nio.charset.StandardCharsets;

/**
 * Checks of the Wi-Fi values typed in the setup wizard.
 */
public class InputValidator {

    /**
     * An SSID is 1 to 32 bytes (UTF-8) without control characters.
     */
    public static boolean isValidSsid(String ssid) {
        if (ssid == null) {
            return false;
        }
        int bytes = ssid.getBytes(StandardCharsets.UTF_8).length;
        if (bytes < 1 || bytes > 32) {
            return false;
        }
        for (int i = 0; i < ssid.length(); i++) {
            if (Character.isISOControl(ssid.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A WPA passphrase of 8 to 63 printable ASCII characters, or a raw key of 64 hex digits.
     */
    public static boolean isValidPassword(String password) {
        if (password == null) {
            return false;
        }
        if (password.length() == 64) {
            return password.matches("[0-9A-Fa-f]{64}");
        }
        return password.matches("[\\x20-\\x7E]{8,63}");
    }
}
