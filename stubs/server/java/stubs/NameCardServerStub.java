package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the NAME CARD server (/namecard/), the login server of the name-card IDs that
 * open ePoster, text download, audio/live, paid seminar and top-auth contents
 * (jp.co.prineza.myschedule.namecard.NameCardServer / NameCardServerManager; string resources
 * gates_nameCardLoginUrl, gates_nameCardLogoutUrl point here).
 *
 * POST /namecard/login   {"event","type","loginid","uuid"}
 *   200 logged in on this device (also when the ID is already logged in on this same device)
 *   404 the login ID is not an account
 *   409 the login ID is logged in on another device (uuid)
 * POST /namecard/logout  {"event","type","loginid","uuid","force":true}
 *   200 the ID is logged out of whatever device held it (the app sends this before logging in
 *       again on this device, after the user agreed to log the other device out)
 *   404 the login ID is not an account
 * Every answer is JSON {"code": "&lt;HTTP status&gt;", "message": "..."} with that HTTP status; a body
 * that is not the expected JSON gets 400, other paths 404, other methods 405.
 *
 * Accounts held in memory (reset() restores them, none logged in):
 *   NC0001, NC0002, NC0003
 */
public final class NameCardServerStub {

    /** login ID → uuid of the device it is logged in on (null = logged out) */
    private static final Map<String, String> ACCOUNTS = new LinkedHashMap<>();

    static {
        reset();
    }

    private NameCardServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/namecard/", NameCardServerStub::handle);
    }

    /** Restores the built-in accounts, all logged out. */
    public static synchronized void reset() {
        ACCOUNTS.clear();
        ACCOUNTS.put("NC0001", null);
        ACCOUNTS.put("NC0002", null);
        ACCOUNTS.put("NC0003", null);
    }

    /** Adds an account (logged out). For tests. */
    public static synchronized void addAccount(String loginId) {
        ACCOUNTS.put(loginId, null);
    }

    /** Marks the account as logged in on the given device. For tests. */
    public static synchronized void setLoggedIn(String loginId, String uuid) {
        if (ACCOUNTS.containsKey(loginId)) {
            ACCOUNTS.put(loginId, uuid);
        }
    }

    /** The device the account is logged in on, or null. */
    public static synchronized String deviceOf(String loginId) {
        return ACCOUNTS.get(loginId);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean login = path.equals("/namecard/login");
            boolean logout = path.equals("/namecard/logout");
            if (!login && !logout) {
                send(exchange, 404, "not found");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "method not allowed");
                return;
            }

            JSONObject body;
            String loginId;
            String uuid;
            try {
                body = new JSONObject(readBody(exchange));
                loginId = body.getString("loginid");
                uuid = body.getString("uuid");
            } catch (JSONException e) {
                send(exchange, 400, "bad request");
                return;
            }
            if (loginId.isEmpty() || uuid.isEmpty()) {
                send(exchange, 400, "bad request");
                return;
            }

            synchronized (NameCardServerStub.class) {
                if (!ACCOUNTS.containsKey(loginId)) {
                    send(exchange, 404, "This ID is not registered.");
                    return;
                }
                String device = ACCOUNTS.get(loginId);
                if (login) {
                    if (device != null && !device.equals(uuid)) {
                        send(exchange, 409, "This ID is logged in on another device.");
                        return;
                    }
                    ACCOUNTS.put(loginId, uuid);
                    send(exchange, 200, "");
                } else {
                    ACCOUNTS.put(loginId, null);
                    send(exchange, 200, "");
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The request body as text (shared with PaymentServerStub). */
    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    /** Answers {"code": status, "message": message} with that HTTP status (shared with PaymentServerStub). */
    static void send(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("code", Integer.toString(status));
            json.put("message", message);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
