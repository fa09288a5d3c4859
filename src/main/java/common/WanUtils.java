package common;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.trendnet.meshapp.R;

/**
 * Checks for the Internet (WAN) settings form and the error dialogs the settings pages share.
 * Each validator returns "pass" or the message to show.
 */
public final class WanUtils {
    public static final String PASS = "pass";

    private WanUtils() {
    }

    public static void showConnectionError(Activity activity) {
        showDialog(activity, R.string.error_connection);
    }

    public static void showErrorDialog(Activity activity) {
        showDialog(activity, R.string.error_save_failed);
    }

    private static void showDialog(Activity activity, int message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    public static String validateStaticIp(Context context, String ip, String mask, String gateway,
                                          String dns1, String dns2, String lanIp, String lanMask) {
        String result = checkAddress(context, ip, mask, gateway, lanIp, lanMask);
        if (!PASS.equals(result)) {
            return result;
        }
        if (parse(dns1) < 0) {
            return context.getString(R.string.wan_error_dns_invalid);
        }
        if (dns2 != null && !dns2.trim().isEmpty() && parse(dns2) < 0) {
            return context.getString(R.string.wan_error_dns2_invalid);
        }
        return PASS;
    }

    public static String validatePppoe(Context context, String username, String password) {
        return checkCredentials(context, username, password);
    }

    /**
     * The tunnel server may be an IPv4 address or a host name. With static addressing the
     * address, mask and gateway are checked as for Static IP. tunnelOption is what the router
     * reported and is not checked here.
     */
    public static String validateTunnel(Context context, boolean isPptp, String username, String password,
                                        String server, boolean isStatic, String ip, String tunnelOption,
                                        String mask, String gateway, String lanIp, String lanMask) {
        String result = checkCredentials(context, username, password);
        if (!PASS.equals(result)) {
            return result;
        }
        if (!isValidServer(server)) {
            return context.getString(R.string.wan_error_server_invalid, isPptp ? "PPTP" : "L2TP");
        }
        if (isStatic) {
            return checkAddress(context, ip, mask, gateway, lanIp, lanMask);
        }
        return PASS;
    }

    /**
     * The static tunnel address and its gateway must lie outside the LAN, differ from each other,
     * and the gateway must not be the router's current WAN address.
     */
    public static String[] checkTunnelStaticAddress(Context context, String ip, String gateway,
                                                    String lanIp, String lanMask, String wanIp) {
        long address = parse(ip);
        long gw = parse(gateway);
        if (address < 0) {
            return new String[]{"fail", context.getString(R.string.wan_error_ip_invalid)};
        }
        if (gw < 0 || gw == address || gw == parse(wanIp)) {
            return new String[]{"fail", context.getString(R.string.error_gateway_invalid)};
        }
        long lan = parse(lanIp);
        long lanNetMask = parse(lanMask);
        if (lan >= 0 && isMask(lanNetMask)
                && ((address & lanNetMask) == (lan & lanNetMask) || (gw & lanNetMask) == (lan & lanNetMask))) {
            return new String[]{"fail", context.getString(R.string.wan_error_lan_conflict)};
        }
        return new String[]{PASS, ""};
    }

    /**
     * A keyword is one word or domain: letters, digits, '.', '-' and '_' only.
     */
    public static boolean isValidKeyword(String keyword) {
        return keyword != null && keyword.matches("[A-Za-z0-9._-]+");
    }

    private static String checkCredentials(Context context, String username, String password) {
        if (username == null || username.trim().isEmpty()) {
            return context.getString(R.string.wan_error_username_empty);
        }
        if (password == null || password.isEmpty()) {
            return context.getString(R.string.wan_error_password_empty);
        }
        return PASS;
    }

    /**
     * Address and mask form, a host address inside its subnet, the gateway in the same subnet,
     * and the WAN subnet apart from the LAN subnet.
     */
    private static String checkAddress(Context context, String ip, String mask, String gateway,
                                       String lanIp, String lanMask) {
        long address = parse(ip);
        long netMask = parse(mask);
        if (address < 0) {
            return context.getString(R.string.wan_error_ip_invalid);
        }
        if (!isMask(netMask)) {
            return context.getString(R.string.wan_error_mask_invalid);
        }
        if (!isHost(address, netMask)) {
            return context.getString(R.string.wan_error_ip_invalid);
        }
        long gw = parse(gateway);
        if (!isHost(gw, netMask) || gw == address) {
            return context.getString(R.string.error_gateway_invalid);
        }
        if ((gw & netMask) != (address & netMask)) {
            return context.getString(R.string.wan_error_gateway_subnet);
        }
        long lan = parse(lanIp);
        long lanNetMask = parse(lanMask);
        if (lan >= 0 && isMask(lanNetMask)) {
            long common = netMask & lanNetMask;
            if ((address & common) == (lan & common)) {
                return context.getString(R.string.wan_error_lan_conflict);
            }
        }
        return PASS;
    }

    /**
     * A unicast address (first octet 1-223, not 127) that is neither the network nor the
     * broadcast address of its subnet.
     */
    private static boolean isHost(long address, long netMask) {
        if (address < 0) {
            return false;
        }
        long first = address >> 24;
        if (first == 0 || first == 127 || first > 223) {
            return false;
        }
        long hostPart = address & ~netMask & 0xFFFFFFFFL;
        return hostPart != 0 && hostPart != (~netMask & 0xFFFFFFFFL);
    }

    /**
     * Contiguous ones from the left, leaving at least two host addresses (/1 to /30).
     */
    private static boolean isMask(long netMask) {
        if (netMask <= 0) {
            return false;
        }
        long hosts = ~netMask & 0xFFFFFFFFL;
        return hosts >= 3 && ((hosts + 1) & hosts) == 0;
    }

    private static boolean isValidServer(String server) {
        if (server == null || server.isEmpty()) {
            return false;
        }
        if (server.matches("[0-9.]+")) {
            return parse(server) > 0;
        }
        return server.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
    }

    /**
     * The dotted IPv4 address as a number, or -1 when the text is not one.
     */
    private static long parse(String text) {
        if (text == null) {
            return -1;
        }
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}")) {
                return -1;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return -1;
            }
            value = (value << 8) | octet;
        }
        return value;
    }
}
