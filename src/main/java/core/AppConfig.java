package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide configuration: the debug flag and the router's address, read from the "router_address"
 * setting ("host:port").
 */
public class AppConfig {
    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;

    private static final String DEFAULT_ADDRESS = "192.168.10.1:80";

    private static Context context;

    public static String host;
    public static int port;
    public static String baseUrl;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        refresh();
    }

    public static SharedPreferences prefs() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Re-reads the router address setting. A value without a port uses port 80.
     */
    public static void refresh() {
        if (context == null) return;
        String address = prefs().getString("router_address", DEFAULT_ADDRESS);
        int colon = address.lastIndexOf(':');
        host = colon < 0 ? address : address.substring(0, colon);
        port = colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1));
        baseUrl = "http://" + host + ":" + port;
    }
}
