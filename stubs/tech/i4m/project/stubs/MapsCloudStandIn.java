// Stand-in for the maps cloud (a server with sign-in these machines can't reach, http://api.example by default):
// a JDK HttpServer on 127.0.0.1. POST /oauth_token.php with grant_type=client_credentials and a client_id issues a
// new access_token; POST /oauth_resource.php with a token it issued, an account's username and password and
// action=getlist answers that account's maps as the JSON array MapsScreen reads (mdID, holdingName, mdField, mdLayer,
// mdAttributes, mdGeojson as a GeoJSON string); anything else gets an answer without maps.
// The accounts and their maps come from whoever starts it: {"user": {"password": "...", "maps": [{...}, ...]}}.
// Its port also serves as the internet check's address (a loopback port that listens).
package tech.i4m.project.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsCloudStandIn {

    private final JSONObject accounts;
    private final Set<String> issuedTokens = new HashSet<>();
    private HttpServer server;

    public MapsCloudStandIn(JSONObject accounts) throws Exception {
        this.accounts = new JSONObject(accounts.toString());
    }

    /** Starts listening on a free loopback port; returns the base URL (the app's "cloudUrl"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth_token.php", exchange -> handle(exchange, true));
        server.createContext("/oauth_resource.php", exchange -> handle(exchange, false));
        server.start();
        return "http://127.0.0.1:" + port();
    }

    private void handle(HttpExchange exchange, boolean tokenRequest) throws IOException {
        int status = 200;
        String json;
        try {
            Map<String, String> form = form(exchange);
            if (tokenRequest) {
                if ("client_credentials".equals(form.get("grant_type")) && form.containsKey("client_id")) {
                    String token = UUID.randomUUID().toString();
                    synchronized (this) { issuedTokens.add(token); }
                    json = new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600).toString();
                } else {
                    status = 400;
                    json = "{\"error\":\"invalid_client\"}";
                }
            } else {
                boolean tokenOk;
                synchronized (this) { tokenOk = issuedTokens.contains(form.get("access_token")); }
                JSONObject account = accounts.optJSONObject(String.valueOf(form.get("username")));
                if (!tokenOk) {
                    status = 401;
                    json = "{\"error\":\"invalid_token\"}";
                } else if (account == null || !account.optString("password").equals(form.get("password"))) {
                    json = "{\"error\":\"invalid username or password\"}";
                } else if (!"getlist".equals(form.get("action"))) {
                    json = "{\"error\":\"unknown action\"}";
                } else {
                    json = maps(account).toString();
                }
            }
        } catch (Exception e) {
            status = 500;
            json = "{\"error\":\"server error\"}";
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private static JSONArray maps(JSONObject account) throws Exception {
        JSONArray stored = account.optJSONArray("maps");
        JSONArray maps = new JSONArray();
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject map = new JSONObject(stored.getJSONObject(i).toString());
            if (!map.has("mdID")) map.put("mdID", String.valueOf(i + 1));
            Object geojson = map.opt("mdGeojson");
            if (geojson instanceof JSONObject) map.put("mdGeojson", geojson.toString());
            maps.put(map);
        }
        return maps;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
