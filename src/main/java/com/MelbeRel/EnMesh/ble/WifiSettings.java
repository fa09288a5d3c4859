package com.MelbeRel.EnMesh.ble;

/**
 * The login and Wi-Fi values kept for the wizard steps outside BLE mode.
 */
public class WifiSettings {

    public static String username;
    public static String password;
    public static String ssid;
}
