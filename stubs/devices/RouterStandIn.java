package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import connect.MockApiResponses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the mesh router, a device: a small HTTP server on 127.0.0.1 that answers the app's
 * JSON calls (POST /Action) in the shapes of connect.MockApiResponses. It refuses a login with other
 * credentials than the ones it was started with, asks the session token of every other call, keeps
 * what a Set call stores for the matching Get, keeps the firewall rules it is sent, reports the MACs
 * in failMacs as failed to join, and prints each request it gets.
 */
public class RouterStandIn {

    public final int port;
    /** Each request as "Action {body}", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** MACs that EzSetupAddMeshNotes reports as failed. */
    public final Set<String> failMacs = Collections.synchronizedSet(new HashSet<String>());

    private final HttpServer server;
    private final String username, password;
    private final Map<String, JSONObject> state = new HashMap<>();
    private final TreeMap<Integer, JSONObject> rules = new TreeMap<>();
    private String token;

    public static RouterStandIn start(String username, String password) throws IOException {
        return new RouterStandIn(username, password);
    }

    private RouterStandIn(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        for (int i = 0; i + 1 < MockApiResponses.responses.length; i += 2) {
            try {
                state.put(MockApiResponses.responses[i], new JSONObject(MockApiResponses.responses[i + 1]));
            } catch (JSONException e) {
                // a canned shape that is not JSON is left out
            }
        }
        try {
            state.put("GetScheduleReboot", new JSONObject("{\"Enable\":1,\"Day\":\"1,3,5\",\"Time\":\"03:00\"}"));
            state.put("GetMeshFirewallDefaultURLCategory", new JSONObject("{\"SocialMedia\":[\"facebook.com\","
                    + "\"instagram.com\"],\"SearchEngine\":[\"bing.com\"],\"VideoMedia\":[\"youtube.com\"],"
                    + "\"CustomURL\":[]}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        System.out.println("router stand-in listening on 127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The reply kept for a Get action; a change to it changes what the router reports. */
    public synchronized JSONObject reply(String action) {
        return state.get(action);
    }

    /** The body of the last request for this action, or null. */
    public JSONObject lastBody(String action) throws JSONException {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                String request = requests.get(i);
                if (request.startsWith(action + " ")) {
                    return new JSONObject(request.substring(action.length() + 1));
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String body = bytes.toString("UTF-8");
        System.out.println("router stand-in: " + action + " " + body);
        requests.add(action + " " + body);
        String answer;
        try {
            answer = answer(action, new JSONObject(body), exchange.getRequestHeaders().getFirst("Authorization"))
                    .toString();
        } catch (JSONException e) {
            answer = "{\"" + action + "Result\":\"ERROR\"}";
        }
        byte[] out = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject answer(String action, JSONObject body, String auth) throws JSONException {
        String result = action + "Result";
        if (action.equals("Login")) {
            if (!username.equals(body.optString("Username")) || !password.equals(body.optString("Password"))) {
                return new JSONObject().put(result, "Incorrect username or password");
            }
            token = UUID.randomUUID().toString();
            return new JSONObject(state.get("Login").toString()).put("Token", token);
        }
        if (token == null || !token.equals(auth)) {
            return new JSONObject().put(result, "ERROR_AUTH");
        }
        switch (action) {
            case "Logout":
                token = null;
                break;
            case "SetApWanAllSettings": {
                // As the router: a value sent empty is left out of the next Get, and ServerGateway
                // reports the Gateway last set.
                JSONObject wan = state.get("GetApWanAllSettings");
                String server = body.optString("Gateway").isEmpty()
                        ? wan.optString("ServerGateway") : body.getString("Gateway");
                merge(wan, body);
                for (Iterator<String> names = body.keys(); names.hasNext(); ) {
                    String name = names.next();
                    if ("".equals(body.get(name))) {
                        wan.remove(name);
                    }
                }
                wan.put("ServerGateway", server);
                break;
            }
            case "SetScheduleReboot":
                merge(state.get("G" + action.substring(1)), body);
                break;
            case "SetCountryCode":
                state.get("Login").put("CountryCode", body.getInt("CountryCode"));
                break;
            case "GetMeshSimplePeopleInfo":
                return new JSONObject(state.get(action).toString()).put("Rules", new JSONArray(rules.values()));
            case "GetMeshFirewallRule": {
                JSONObject rule = rules.get(body.getInt("Index"));
                return rule == null ? new JSONObject().put(result, "ERROR_NO_RULE")
                        : new JSONObject(rule.toString()).put(result, "OK");
            }
            case "SetMeshFirewallRule": {
                int index = body.getInt("Index");
                if (index == 0) {
                    index = rules.isEmpty() ? 1 : rules.lastKey() + 1;
                }
                rules.put(index, body.put("Index", index));
                break;
            }
            case "DeleteMeshFirewallRule":
                rules.remove(body.getInt("Index"));
                break;
            case "EzSetupAddMeshNotes": {
                StringBuilder failed = new StringBuilder();
                JSONArray macs = body.getJSONArray("MacList");
                for (int i = 0; i < macs.length(); i++) {
                    if (failMacs.contains(macs.getString(i))) {
                        failed.append(failed.length() == 0 ? "" : ",").append(macs.getString(i));
                    }
                }
                return new JSONObject().put(result, "OK").put("FailList", failed.toString());
            }
            default:
                if (state.containsKey(action)) {
                    return new JSONObject(state.get(action).toString()).put(result, "OK");
                }
                if (!action.startsWith("Set")) {
                    return new JSONObject().put(result, "ERROR_UNKNOWN_ACTION");
                }
        }
        return new JSONObject().put(result, "OK");
    }

    private static void merge(JSONObject target, JSONObject values) throws JSONException {
        Iterator<String> names = values.keys();
        while (names.hasNext()) {
            String name = names.next();
            target.put(name, values.get(name));
        }
    }
}
