/*
 * Backend stand-in: a small HTTP server in place of the app's backend, for tests
 * and local runs. State lives in memory, seeded from backend-data.json. Each area of the API is
 * one handler class that registers its routes here (AccountHandler: login, tokens, registration,
 * passwords; StationHandler: stations, favourites, products; FillingHandler: reservation,
 * authorisation, filling and indoor status, the till; ChargingHandler; CardHandler: cards, aliases,
 * bonus points; PaymentPage: the card payment page; ReceiptHandler; NewsHandler). Business failures answer HTTP 200 with Success/Status as the app reads them; a
 * missing, unknown or expired access token answers HTTP 401.
 *
 * Start: BackendServer.start(0) in a test (free port, see url()), or its main method with a port.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackendServer {

    /** One request: its form fields (matched case-insensitively, as ASP.NET does) and headers. */
    public static final class Call {
        public final HttpExchange exchange;
        public final Map<String, String> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** The raw request body (JSON bodies are not read into form). */
        public final String body;
        /** The part of the path below the route, e.g. "<token>/fail" for route "payment/Page". */
        public String rest = "";

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            for (String text : new String[]{query, body}) {
                if (text == null || text.isEmpty() || text.startsWith("{")) continue;
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        public String param(String name) {
            String value = form.get(name);
            return value != null ? value : "";
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    public interface Route {
        /** Answers the call: an object sent as JSON with HTTP 200, or null when the route already answered. */
        Object handle(Call call) throws IOException;
    }

    /** A logged-in user (or guest) with its tokens. */
    public static final class Session {
        public final JsonObject user;
        public String accessToken;
        public String refreshToken;
        public boolean expired;

        Session(JsonObject user) {
            this.user = user;
        }
    }

    private static final Gson GSON = new Gson();

    public final JsonObject data;
    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final PaymentPage payments;
    final FillingHandler fillings;
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final Map<String, Integer> handled = new HashMap<>();
    private long tokenCounter;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            // "{server}" in the data file is this server's root (the vehicle icons it serves)
            data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{server}", url())).getAsJsonObject();
        }
        server.createContext("/", this::dispatch);
        new AccountHandler(this);
        ReceiptHandler receipts = new ReceiptHandler(this);
        payments = new PaymentPage(this);
        new StationHandler(this);
        fillings = new FillingHandler(this, receipts, payments);
        new ChargingHandler(this, receipts);
        new CardHandler(this, payments);
        new NewsHandler(this);
        new PoiHandler(this);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.url());
    }

    /** The server root to put in the app's server URL setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a route under its path below /api, e.g. "controllers/account/login". */
    public void route(String path, Route route) {
        routes.put(path.toLowerCase(), route);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().toLowerCase();
            int api = path.indexOf("/api/");
            // The longest registered route the path starts with; the rest of the path is kept.
            String routePath = api < 0 ? "" : path.substring(api + 5);
            while (!routePath.isEmpty() && !routes.containsKey(routePath)) {
                routePath = routePath.contains("/") ? routePath.substring(0, routePath.lastIndexOf('/')) : "";
            }
            if (routePath.isEmpty()) {
                send(exchange, 404, "");
                return;
            }
            Call call = new Call(exchange);
            call.rest = path.substring(api + 5 + routePath.length()).replaceFirst("^/", "");
            Object answer;
            synchronized (this) {
                answer = routes.get(routePath).handle(call);
                handled.merge(routePath, 1, Integer::sum);
            }
            if (answer != null) {
                send(exchange, 200, answer instanceof String ? (String) answer : GSON.toJson(answer));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "");
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** True when the call carries the client credentials of the data file ("clients"). */
    boolean isClient(Call call) {
        String authorization = call.header("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) return false;
        String[] idSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        JsonObject clients = data.getAsJsonObject("clients");
        return idSecret.length == 2 && clients.has(idSecret[0])
                && clients.get(idSecret[0]).getAsString().equals(idSecret[1]);
    }

    Session openSession(JsonObject user) {
        Session session = new Session(user);
        session.accessToken = newToken("access");
        session.refreshToken = newToken("refresh");
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
        return session;
    }

    /** A new access and refresh token for the session; the old ones stop working. */
    Session renew(Session session) {
        byAccessToken.remove(session.accessToken);
        byRefreshToken.remove(session.refreshToken);
        session.expired = false;
        session.accessToken = newToken("access");
        session.refreshToken = newToken("refresh");
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
        return session;
    }

    Session sessionByRefreshToken(String refreshToken) {
        return byRefreshToken.get(refreshToken);
    }

    void close(Session session) {
        byAccessToken.remove(session.accessToken);
        byRefreshToken.remove(session.refreshToken);
    }

    private String newToken(String kind) {
        return kind + "-" + (++tokenCounter) + "-" + Long.toHexString(System.nanoTime());
    }

    /**
     * The session of the call's Cookie ASP_COOKIE=<access token>; without a valid one the call is
     * answered with HTTP 401 and null is returned.
     */
    public Session session(Call call) throws IOException {
        String cookie = call.header("Cookie");
        Session session = null;
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] nameValue = part.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("ASP_COOKIE")) {
                    session = byAccessToken.get(nameValue[1]);
                }
            }
        }
        if (session == null || session.expired) {
            send(call.exchange, 401, "");
            return null;
        }
        return session;
    }

    /** The user of the data file with this user name (case-insensitive), or null. */
    public JsonObject user(String username) {
        for (var element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    /** Sends a mail: printed to the server log and kept in the outbox. */
    void mail(String to, String text) {
        String mail = "MAIL to " + to + ": " + text;
        System.out.println(mail);
        outbox.add(mail);
    }

    /** The mails sent so far, oldest first. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** Lets every access token issued so far expire, as time would. */
    public synchronized void expireAccessTokens() {
        for (Session session : byAccessToken.values()) session.expired = true;
    }

    /**
     * Marks the card payment behind a payment page token as paid, as the card holder would on the
     * page; until then the page answers unpaid (billing stand-in, see PaymentPage).
     */
    public synchronized void setPaid(String token) {
        payments.setPaid(token);
    }

    /** How many calls the route (e.g. "controllers/filling/AbortTransaction") has answered. */
    public synchronized int calls(String route) {
        return handled.getOrDefault(route.toLowerCase(), 0);
    }

    /** Ends every session, as a restart of the server would: access and refresh tokens stop working. */
    public synchronized void endSessions() {
        byAccessToken.clear();
        byRefreshToken.clear();
    }

    /** True while the access token belongs to an open session. */
    public synchronized boolean isSessionOpen(String accessToken) {
        return byAccessToken.containsKey(accessToken);
    }

    /** The station of the data file whose field has this value (case-insensitive), or null. */
    public JsonObject station(String field, String value) {
        for (var element : data.getAsJsonArray("stations")) {
            JsonObject station = element.getAsJsonObject();
            if (station.has(field) && station.get(field).getAsString().equalsIgnoreCase(value)) return station;
        }
        return null;
    }

    /** The user's list under this key (favorites, receipts, cards ...), created empty when absent. */
    static JsonArray list(JsonObject user, String key) {
        if (!user.has(key)) user.add(key, new JsonArray());
        return user.getAsJsonArray(key);
    }

    /** Page Page (counted from 1) of PageSize items of the list. */
    static JsonArray page(JsonArray all, Call call) {
        int size = Math.max(1, Integer.parseInt(call.param("PageSize")));
        int from = (Math.max(1, Integer.parseInt(call.param("Page"))) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) page.add(all.get(i));
        return page;
    }

    /** An answer with this Status. */
    static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", status);
        return answer;
    }

    /** A refusal as the filling endpoints send it: Status "failure" and the error Code the app knows. */
    static JsonObject failure(int code) {
        JsonObject answer = status("failure");
        answer.addProperty("Code", code);
        return answer;
    }

    /** The time in the backend's format, e.g. 2025-01-31T14:05:00.000+0100. */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    }

    static Map<String, Object> answer(boolean success, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("Success", success);
        answer.put("Message", message);
        return answer;
    }
}
