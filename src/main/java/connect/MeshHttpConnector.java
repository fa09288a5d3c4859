/*
 * Builds a JSON body for each router action, hands it to send, and turns an accepted reply into a
 * typed result through a per-call Parser. Calls that need a session are refused unless AppSettings
 * holds a session id and is marked logged in, both of which Login sets. The token is captured when
 * a call is made, and each queued task carries generation numbers taken at that moment.
 * stopRequests and releaseAll raise those numbers, so a task whose numbers no longer match
 * finishes its HTTP request but posts nothing. Results are posted back through the caller's
 * Handler.
 */
package connect;

import android.os.Handler;
import android.os.Message;

import core.AppConfig;
import core.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The router's JSON-over-HTTP client. Each call posts {"action" body} to baseUrl/action on one
 * worker thread, in order, and delivers Message(what, result) to the caller's handler. The result
 * is null when the request fails or the router does not answer "OK". A call returns false when it
 * can't start: no router address, or no session for the calls that need one.
 */
public class MeshHttpConnector {

    /**
     * Index 0 is Sunday. parseRule matches the router's WeekDay text against these exact,
     * case-sensitive names, and RuleListAdapter prints them.
     */
    public static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Every call shares this one thread, so a slow request, with up to 5 s to connect and a 15 s
     * read timeout, holds back every request queued after it.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Bumped by stopRequests (per handler) and releaseAll (for all) to drop pending results. */
    private static final Map<Handler, Integer> handlerGenerations = new WeakHashMap<>();
    /**
     * Counts releaseAll calls. It and the map are read and changed only while holding the map's
     * lock, which also guards the WeakHashMap, since that class is not synchronized. Weak keys let
     * a handler that is no longer referenced leave the map without being removed.
     */
    private static int releaseGeneration = 0;

    /**
     * Builds the call's result from an accepted reply; a JSONException thrown here is caught in
     * send and delivered as a null result.
     */
    private interface Parser {
        Object parse(JSONObject response) throws JSONException;
    }

    public static class MeshNode implements Serializable {
        public String mac;
        public String name;

        public MeshNode(String mac, String name) {
            this.mac = mac;
            this.name = name;
        }
    }

    /**
     * Result of GetLanSettings; both values stay as the dotted text the router sent.
     */
    public static class LanSettings {
        public String ipAddress;
        public String subnetMask;

        public LanSettings(String ipAddress, String subnetMask) {
            this.ipAddress = ipAddress;
            this.subnetMask = subnetMask;
        }
    }

    /**
     * Result of GetMeshFirewallDefaultURLCategory, one list per category.
     */
    public static class KeywordLists {
        public ArrayList<String> socialMediaKeywords, searchEngineKeywords, videoMediaKeywords, customUrlKeywords;
    }

    /**
     * Result of GetMeshSimplePeopleInfo. Both lists start empty, so empty reply arrays give empty
     * lists rather than null.
     */
    public static class SimplePeopleInfo {
        public ArrayList<String> people = new ArrayList<>();
        public ArrayList<FirewallRule> rules = new ArrayList<>();
    }

    /**
     * Mirrors the GetApWanAllSettings and SetApWanAllSettings bodies field for field. Where the
     * names differ, routerMode is RoutingMode, pppoeMode is ConnectionType, tunnelStaticMode is
     * IPType and serverAddress is ServerGateway.
     */
    public static class WanSettings {
        public int routerMode;
        public String wanType, username, password;
        public int pppoeMode;
        public String ipAddress, subnetMask, defaultGateway;
        public int autoDetection;
        public String primaryDns, secondaryDns, tunnelStaticMode, tunnelGateway;
        public String serverAddress, tunnelServer, tunnelIpAddress, tunnelSubnetMask, tunnelOption;

        public WanSettings(int routerMode, String wanType, String username, String password, int pppoeMode,
                           String ipAddress, String subnetMask, String defaultGateway, int autoDetection,
                           String primaryDns, String secondaryDns, String tunnelStaticMode, String tunnelGateway,
                           String serverAddress, String tunnelServer, String tunnelIpAddress,
                           String tunnelSubnetMask, String tunnelOption) {
            this.routerMode = routerMode;
            this.wanType = wanType;
            this.username = username;
            this.password = password;
            this.pppoeMode = pppoeMode;
            this.ipAddress = ipAddress;
            this.subnetMask = subnetMask;
            this.defaultGateway = defaultGateway;
            this.autoDetection = autoDetection;
            this.primaryDns = primaryDns;
            this.secondaryDns = secondaryDns;
            this.tunnelStaticMode = tunnelStaticMode;
            this.tunnelGateway = tunnelGateway;
            this.serverAddress = serverAddress;
            this.tunnelServer = tunnelServer;
            this.tunnelIpAddress = tunnelIpAddress;
            this.tunnelSubnetMask = tunnelSubnetMask;
            this.tunnelOption = tunnelOption;
        }
    }

    /**
     * id carries the router's Index. date keeps the raw WeekDay text, and weekdays holds the seven
     * flags parseRule derives from it, Sunday first. SetMeshFirewallRule sends date and not the
     * flags, so an editor that changes weekdays has to rebuild date too, or the change is not
     * sent.
     */
    public static class FirewallRule {
        public int id;
        public String name;
        public boolean blockAll;
        public ArrayList<String> destinations;
        public boolean webFilterEnabled;
        public boolean socialMediaBlocked, searchEngineBlocked, videoMediaBlocked, customUrlBlocked;
        public ArrayList<String> socialMediaKeywords, searchEngineKeywords, videoMediaKeywords, customUrlKeywords;
        public boolean enabled, activated;
        public int startHour, startMinute, endHour, endMinute;
        public String date;
        public boolean[] weekdays;
        public String groupId;
        public ArrayList<String> userDevices;

        public FirewallRule(int id, String name, boolean blockAll, ArrayList<String> destinations,
                            boolean webFilterEnabled, boolean socialMediaBlocked, boolean searchEngineBlocked,
                            boolean videoMediaBlocked, boolean customUrlBlocked,
                            ArrayList<String> socialMediaKeywords, ArrayList<String> searchEngineKeywords,
                            ArrayList<String> videoMediaKeywords, ArrayList<String> customUrlKeywords,
                            boolean enabled, boolean activated, int startHour, int startMinute, int endHour,
                            int endMinute, String date, boolean[] weekdays, String groupId,
                            ArrayList<String> userDevices) {
            this.id = id;
            this.name = name;
            this.blockAll = blockAll;
            this.destinations = destinations;
            this.webFilterEnabled = webFilterEnabled;
            this.socialMediaBlocked = socialMediaBlocked;
            this.searchEngineBlocked = searchEngineBlocked;
            this.videoMediaBlocked = videoMediaBlocked;
            this.customUrlBlocked = customUrlBlocked;
            this.socialMediaKeywords = socialMediaKeywords;
            this.searchEngineKeywords = searchEngineKeywords;
            this.videoMediaKeywords = videoMediaKeywords;
            this.customUrlKeywords = customUrlKeywords;
            this.enabled = enabled;
            this.activated = activated;
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
            this.date = date;
            this.weekdays = weekdays;
            this.groupId = groupId;
            this.userDevices = userDevices;
        }
    }

    // ---- calls ----

    /**
     * Result: Boolean true with the session filled, the router's LoginResult text when it refuses,
     * or null when it can't be reached.
     */
    public static boolean Login(final String host, final int port, final String account, final String password,
                                Handler handler, int what) {
        JSONObject body = new JSONObject();
        try {
            body.put("Username", account).put("Password", password);
        } catch (JSONException e) {
            return false;
        }
        // Login needs no session and passes rawResult true. The parser therefore runs whatever
        // LoginResult says and can return the refusal text.
        return send(url(host, port), "Login", body, false, true, handler, what, new Parser() {
            @Override
            public Object parse(JSONObject response) throws JSONException {
                // getString throws when LoginResult is missing, so send delivers null, the same as
                // for a router that can't be reached.
                String result = response.getString("LoginResult");
                if (!"OK".equals(result)) {
                    return result;
                }
                // Token, Domain, CountryCode and UID are all required. loggedIn is set last, so it
                // turns true only once each of them has been read.
                AppSettings.getSession().sessionId = response.getString("Token");
                AppSettings.setDomain(response.getInt("Domain"));
                AppSettings.getDeviceInfo().countryCode = response.getInt("CountryCode");
                AppSettings.getDeviceInfo().uid = response.getString("UID");
                // Host, account and password are stored only after the router accepts them.
                AppSettings.getLoginInfo().host = host;
                AppSettings.getLoginInfo().account = account;
                AppSettings.getLoginInfo().password = password;
                // send's session check needs both this flag and a non-null sessionId.
                AppSettings.loggedIn = true;
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Takes the token directly and calls the lower send, so it skips the loggedIn check; a null
     * token returns false before anything is queued. With no parser, an OK LogoutResult delivers
     * Boolean.TRUE.
     */
    public static boolean Logout(String sessionId, String baseUrl, Handler handler, int what) {
        if (sessionId == null) return false;
        return send(baseUrl, "Logout", new JSONObject(), sessionId, false, handler, what, null);
    }

    /**
     * Sends the current session's token. The session itself is not cleared here.
     */
    public static boolean Logout(String host, int port, Handler handler, int what) {
        return Logout(AppSettings.getSession().sessionId, url(host, port), handler, what);
    }

    public static boolean GetLanSettings(String host, int port, Handler handler, int what) {
        return send(url(host, port), "GetLanSettings", new JSONObject(), true, false, handler, what, new Parser() {
            @Override
            public Object parse(JSONObject r) throws JSONException {
                // getString throws when either field is missing, which makes the result null.
                return new LanSettings(r.getString("IPAddress"), r.getString("SubnetMask"));
            }
        });
    }

    /**
     * Fields the router leaves out read as "0" (or 0), which SettingsWanFragment takes as absent.
     */
    public static boolean GetApWanAllSettings(String host, int port, Handler handler, int what) {
        return send(url(host, port), "GetApWanAllSettings", new JSONObject(), true, false, handler, what, new Parser() {
            @Override
            public Object parse(JSONObject r) {
                JSONObject dns = r.optJSONObject("DNS");
                if (dns == null) dns = new JSONObject();
                // Every read here uses opt methods, with missing numbers read as 0, so this parser
                // can't throw, and an OK reply always yields a WanSettings.
                return new WanSettings(r.optInt("RoutingMode"), r.optString("WanType", "0"),
                        r.optString("Username", "0"), r.optString("Password", "0"), r.optInt("ConnectionType"),
                        r.optString("IPAddress", "0"), r.optString("SubnetMask", "0"), r.optString("Gateway", "0"),
                        r.optInt("AutoDetection"), dns.optString("Primary", "0"), dns.optString("Secondary", "0"),
                        r.optString("IPType", "0"), r.optString("TunnelGateway", "0"),
                        r.optString("ServerGateway", "0"), r.optString("TunnelServer", "0"),
                        r.optString("TunnelIPAddress", "0"), r.optString("TunnelSubnetMask", "0"),
                        r.optString("TunnelOption", "0"));
            }
        });
    }

    public static boolean SetApWanAllSettings(String host, int port, String account, String password,
                                              WanSettings s, Handler handler, int what) {
        JSONObject body = new JSONObject();
        try {
            body.put("RoutingMode", s.routerMode).put("WanType", s.wanType).put("Username", s.username)
                    .put("Password", s.password).put("ConnectionType", s.pppoeMode).put("IPAddress", s.ipAddress)
                    .put("SubnetMask", s.subnetMask).put("Gateway", s.defaultGateway)
                    .put("AutoDetection", s.autoDetection)
                    .put("DNS", new JSONObject().put("Primary", s.primaryDns).put("Secondary", s.secondaryDns))
                    .put("IPType", s.tunnelStaticMode).put("TunnelGateway", s.tunnelGateway)
                    .put("ServerGateway", s.serverAddress).put("TunnelServer", s.tunnelServer)
                    .put("TunnelIPAddress", s.tunnelIpAddress).put("TunnelSubnetMask", s.tunnelSubnetMask)
                    .put("TunnelOption", s.tunnelOption);
        } catch (JSONException e) {
            return false;
        }
        // Sends each field under the key GetApWanAllSettings reads, so a fetched object can be
        // edited and sent back. Any "0" placeholders go back unchanged unless the caller replaces
        // them.
        return send(url(host, port), "SetApWanAllSettings", body, true, false, handler, what, null);
    }

    public static boolean SetCountryCode(int code, Handler handler, int what) {
        // Uses AppConfig.baseUrl rather than a host and port; when it is null, send returns false.
        return send(AppConfig.baseUrl, "SetCountryCode", put(new JSONObject(), "CountryCode", code),
                true, false, handler, what, null);
    }

    /** Result: the router's JSONObject with Enable, Day and Time. */
    public static boolean GetScheduleReboot(Handler handler, int what) {
        return send(AppConfig.baseUrl, "GetScheduleReboot", new JSONObject(), true, false, handler, what,
                new Parser() {
                    @Override
                    public Object parse(JSONObject r) {
                        // Hands back the whole reply, including its GetScheduleRebootResult field.
                        return r;
                    }
                });
    }

    public static boolean SetScheduleReboot(int enable, String days, String time, Handler handler, int what) {
        // put rethrows a JSONException as IllegalArgumentException, so such a failure throws out
        // of this call rather than returning false.
        JSONObject body = put(put(put(new JSONObject(), "Enable", enable), "Day", days), "Time", time);
        return send(AppConfig.baseUrl, "SetScheduleReboot", body, true, false, handler, what, null);
    }

    public static boolean GetMeshSimplePeopleInfo(String host, int port, String account, String password,
                                                  Handler handler, int what) {
        return send(url(host, port), "GetMeshSimplePeopleInfo", new JSONObject(), true, false, handler, what,
                new Parser() {
                    @Override
                    public Object parse(JSONObject r) throws JSONException {
                        SimplePeopleInfo info = new SimplePeopleInfo();
                        // Clients and Rules are both required. If either is missing, or a client
                        // lacks Name, the whole result is null.
                        JSONArray clients = r.getJSONArray("Clients");
                        for (int i = 0; i < clients.length(); i++) {
                            info.people.add(clients.getJSONObject(i).getString("Name"));
                        }
                        JSONArray rules = r.getJSONArray("Rules");
                        for (int i = 0; i < rules.length(); i++) {
                            info.rules.add(parseRule(rules.getJSONObject(i)));
                        }
                        return info;
                    }
                });
    }

    public static boolean GetMeshFirewallRule(String account, String password, int index, Handler handler, int what) {
        // The Index in the body selects the rule, and the whole reply is parsed as that one rule.
        return send(AppConfig.baseUrl, "GetMeshFirewallRule", put(new JSONObject(), "Index", index), true, false,
                handler, what, new Parser() {
                    @Override
                    public Object parse(JSONObject r) throws JSONException {
                        return parseRule(r);
                    }
                });
    }

    public static boolean SetMeshFirewallRule(String host, int port, String account, String password,
                                              FirewallRule rule, Handler handler, int what) {
        JSONObject body = new JSONObject();
        try {
            // Uses the same keys parseRule reads, so a fetched rule can be sent back as it is;
            // Index carries rule.id.
            body.put("Index", rule.id).put("Name", rule.name).put("BlockAll", rule.blockAll)
                    .put("Destinations", new JSONArray(rule.destinations)).put("WebFilter", rule.webFilterEnabled)
                    .put("SocialMedia", rule.socialMediaBlocked).put("SearchEngine", rule.searchEngineBlocked)
                    .put("VideoMedia", rule.videoMediaBlocked).put("CustomURL", rule.customUrlBlocked)
                    .put("SocialMediaKeywords", new JSONArray(rule.socialMediaKeywords))
                    .put("SearchEngineKeywords", new JSONArray(rule.searchEngineKeywords))
                    .put("VideoMediaKeywords", new JSONArray(rule.videoMediaKeywords))
                    .put("CustomURLKeywords", new JSONArray(rule.customUrlKeywords))
                    .put("Enable", rule.enabled).put("Activated", rule.activated)
                    .put("FromHour", rule.startHour).put("FromMinute", rule.startMinute)
                    .put("ToHour", rule.endHour).put("ToMinute", rule.endMinute).put("WeekDay", rule.date)
                    .put("GroupID", rule.groupId).put("UserDevices", new JSONArray(rule.userDevices));
        } catch (JSONException e) {
            return false;
        }
        return send(url(host, port), "SetMeshFirewallRule", body, true, false, handler, what, null);
    }

    public static boolean DeleteMeshFirewallRule(String host, int port, String account, String password, int index,
                                                 Handler handler, int what) {
        // Only the index is sent. An OK DeleteMeshFirewallRuleResult delivers Boolean.TRUE.
        return send(url(host, port), "DeleteMeshFirewallRule", put(new JSONObject(), "Index", index), true, false,
                handler, what, null);
    }

    public static boolean GetMeshFirewallDefaultURLCategory(String host, int port, String account, String password,
                                                            Handler handler, int what) {
        return send(url(host, port), "GetMeshFirewallDefaultURLCategory", new JSONObject(), true, false, handler,
                what, new Parser() {
                    @Override
                    public Object parse(JSONObject r) throws JSONException {
                        KeywordLists lists = new KeywordLists();
                        // getJSONArray throws on a missing category, so strings never gets a null
                        // here, and one missing category makes the whole result null.
                        lists.socialMediaKeywords = strings(r.getJSONArray("SocialMedia"));
                        lists.searchEngineKeywords = strings(r.getJSONArray("SearchEngine"));
                        lists.videoMediaKeywords = strings(r.getJSONArray("VideoMedia"));
                        lists.customUrlKeywords = strings(r.getJSONArray("CustomURL"));
                        return lists;
                    }
                });
    }

    /**
     * Result: Boolean true when the router's FailList is empty, else the FailList text (MACs
     * separated by commas).
     */
    public static boolean EzSetupAddMeshNotes(String host, int port, String account, String password,
                                              ArrayList<String> macs, Handler handler, int what) {
        return send(url(host, port), "EzSetupAddMeshNotes", put(new JSONObject(), "MacList", new JSONArray(macs)),
                true, false, handler, what, new Parser() {
                    @Override
                    public Object parse(JSONObject r) throws JSONException {
                        // getString throws when FailList is missing, giving null. So null means no
                        // usable answer, TRUE means an empty list, and any other text holds the
                        // MACs the router reported.
                        String failList = r.getString("FailList");
                        return failList.isEmpty() ? Boolean.TRUE : failList;
                    }
                });
    }

    /** Drops the results still due to this handler. */
    public static void stopRequests(Handler handler) {
        synchronized (handlerGenerations) {
            // Example: a request queued while the handler's number is 0 keeps 0. This makes it 1,
            // so that task drops its result, while calls made after this one take 1 and are
            // delivered. The HTTP requests still run.
            handlerGenerations.put(handler, generation(handler) + 1);
        }
    }

    /** Drops every pending result. */
    public static void releaseAll() {
        synchronized (handlerGenerations) {
            // The same as stopRequests but for every handler: each task queued before this call
            // drops its result, whichever handler it has.
            releaseGeneration++;
        }
    }

    // ---- plumbing ----

    private static String url(String host, int port) {
        return (host == null || host.isEmpty()) ? null : "http://" + host + ":" + port;
    }

    private static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException e) {
            // Turns the checked exception into an unchecked one, so a body can be built in a
            // single expression.
            throw new IllegalArgumentException(e);
        }
    }

    /** A missing array reads as an empty list. */
    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        // A null array gives an empty list; each element is read with getString, e.g. ["a","b"]
        // gives [a, b].
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static FirewallRule parseRule(JSONObject r) throws JSONException {
        // A missing WeekDay reads as "", and split then gives one empty entry that matches no
        // name, so all seven flags stay false. No spaces are trimmed, so in "Mon, Wed" only Mon is
        // matched.
        String date = r.optString("WeekDay");
        ArrayList<String> days = new ArrayList<>(java.util.Arrays.asList(date.split(",")));
        boolean[] weekdays = new boolean[7];
        for (int i = 0; i < 7; i++) {
            weekdays[i] = days.contains(WEEKDAYS[i]);
        }
        // Only Index and Name are required; every other field falls back to false, 0, "" or an
        // empty list.
        return new FirewallRule(r.getInt("Index"), r.getString("Name"), r.optBoolean("BlockAll"),
                strings(r.optJSONArray("Destinations")), r.optBoolean("WebFilter"),
                r.optBoolean("SocialMedia"), r.optBoolean("SearchEngine"), r.optBoolean("VideoMedia"),
                r.optBoolean("CustomURL"), strings(r.optJSONArray("SocialMediaKeywords")),
                strings(r.optJSONArray("SearchEngineKeywords")),
                strings(r.optJSONArray("VideoMediaKeywords")),
                strings(r.optJSONArray("CustomURLKeywords")), r.optBoolean("Enable"),
                r.optBoolean("Activated"), r.optInt("FromHour"), r.optInt("FromMinute"), r.optInt("ToHour"),
                r.optInt("ToMinute"), date, weekdays, r.optString("GroupID"),
                strings(r.optJSONArray("UserDevices")));
    }

    private static int generation(Handler handler) {
        Integer generation = handlerGenerations.get(handler);
        // A handler not yet in the map counts as 0. Callers hold the map's lock while calling
        // this.
        return generation == null ? 0 : generation;
    }

    private static boolean send(String baseUrl, String action, JSONObject body, boolean needsSession,
                                boolean rawResult, Handler handler, int what, Parser parser) {
        // The token is read when the call is made, not when the worker runs, so a later Login or
        // Logout does not change the requests already queued.
        String token = AppSettings.getSession().sessionId;
        if (needsSession && (token == null || !AppSettings.loggedIn)) return false;
        return send(baseUrl, action, body, token, rawResult, handler, what, parser);
    }

    private static boolean send(final String baseUrl, final String action, final JSONObject body, final String token,
                                final boolean rawResult, final Handler handler, final int what, final Parser parser) {
        // A null handler refuses the call, since there is nowhere to post the result.
        if (baseUrl == null || handler == null) return false;
        final int handlerGeneration, allGeneration;
        // Snapshot both numbers under the lock; the task compares them again just before posting.
        synchronized (handlerGenerations) {
            handlerGeneration = generation(handler);
            allGeneration = releaseGeneration;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    JSONObject response = post(baseUrl + "/" + action, body, token);
                    // When rawResult is false, the parser runs only if the <action>Result field
                    // equals "OK", e.g. "GetLanSettingsResult": "OK". Any other value, or a
                    // missing field, leaves the result null.
                    if (rawResult || "OK".equals(response.optString(action + "Result"))) {
                        result = parser == null ? Boolean.TRUE : parser.parse(response);
                    }
                } catch (Exception e) {
                    // Covers network failures, timeouts, HTTP error replies, text that is not JSON
                    // and parser exceptions; each becomes a null result.
                    result = null;
                }
                synchronized (handlerGenerations) {
                    // Checked after the request and just before posting. A dropped task posts
                    // nothing, not even null.
                    if (handlerGeneration != generation(handler) || allGeneration != releaseGeneration) return;
                }
                // The Message goes to the handler's looper thread, with what as the caller's code
                // and result as its obj.
                Message.obtain(handler, what, result).sendToTarget();
            }
        });
        return true;
    }

    private static JSONObject post(String address, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // 5 s to connect; each blocking read may wait 15 s.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The token is sent as the whole Authorization value, with no scheme prefix.
            if (token != null) connection.setRequestProperty("Authorization", token);
            // Closing the output stream finishes the request body before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // For an HTTP error status getInputStream throws, so such replies become null results
            // in send.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until the stream ends and collects the whole body before it is parsed.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The constructor throws unless the body is a single JSON object.
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            // Runs on every path, including the throwing ones, so each request releases its
            // connection.
            connection.disconnect();
        }
    }
}
