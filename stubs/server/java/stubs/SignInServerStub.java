package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the sign-in server (/auth/).
 *
 * POST /auth/login         {"mail": "...", "password": "..."}       (JSONUtils.buildSendLogin, string co_jsonSmartAuthUrl)
 * POST /auth/member_login  {"member_no": "...", "password": "..."}  (JSONUtils.buildMemberLogin, string co_jsonAuthXsiteUrl)
 *
 * Both answer HTTP 200 with the JSON JSONUtils.getLoginResponse reads:
 *   {"code": 0, "message": "", "user_id": "1001"}   signed in
 *   {"code": 401, "message": "..."}                  wrong mail / member number or password
 *   {"code": 508, "message": "..."}                  account that has to use the member app
 *   {"code": 400, "message": "..."}                  body is not the expected JSON
 * Other methods get HTTP 405, other paths HTTP 404.
 *
 * Account pages (opened in ContainerWebViewBrowserActivity):
 * GET  /auth/account   a form for a new e-mail account; POST creates it and answers a page whose
 *                      link app-newuserid://?id=&lt;new user id&gt; hands the user id to the app
 * GET  /auth/forgot    the forgotten-password page (a reset mail is "sent"), closed by app-close://
 *
 * Accounts held in memory:
 *   e-mail  taro@example.com   / pass1234 → user id 1001
 *   e-mail  hanako@example.com / pass5678 → user id 1002
 *   e-mail  member@example.com / pass1234 → code 508 (must sign in with the member number)
 *   member  12345              / pass1234 → user id 2001
 *   member  67890              / pass5678 → user id 2002
 */
public final class SignInServerStub {

    /** An account: password and the answer for a correct password (user id, or a non-zero code). */
    private record Account(String password, String userId, int code, String message) {
    }

    private static final Map<String, Account> MAIL_ACCOUNTS = Map.of(
            "taro@example.com", new Account("pass1234", "1001", 0, ""),
            "hanako@example.com", new Account("pass5678", "1002", 0, ""),
            "member@example.com", new Account("pass1234", null, 508,
                    "This account belongs to a society member. Please sign in with your member number."));

    private static final Map<String, Account> MEMBER_ACCOUNTS = Map.of(
            "12345", new Account("pass1234", "2001", 0, ""),
            "67890", new Account("pass5678", "2002", 0, ""));

    /** Accounts created through /auth/account in this run: mail → account. */
    private static final Map<String, Account> CREATED = new java.util.concurrent.ConcurrentHashMap<>();

    private SignInServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/auth/", SignInServerStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/auth/account") || path.equals("/auth/forgot")) {
                send(exchange, 200, "text/html; charset=UTF-8", page(path, exchange));
                return;
            }
            boolean isMail = path.equals("/auth/login");
            boolean isMember = path.equals("/auth/member_login");
            if (!isMail && !isMember) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, 200, "application/json; charset=UTF-8", answer(body, isMail).toString());
        } finally {
            exchange.close();
        }
    }

    private static JSONObject answer(String body, boolean isMail) {
        String loginId;
        String password;
        try {
            JSONObject request = new JSONObject(body.trim());
            loginId = request.getString(isMail ? "mail" : "member_no").trim();
            password = request.getString("password");
        } catch (JSONException e) {
            return result(400, "Bad request: " + e.getMessage(), null);
        }
        Account account = isMail
                ? MAIL_ACCOUNTS.getOrDefault(loginId.toLowerCase(), CREATED.get(loginId.toLowerCase()))
                : MEMBER_ACCOUNTS.get(loginId);
        if (account == null || !account.password().equals(password)) {
            return result(401, isMail
                    ? "The e-mail address or password is incorrect."
                    : "The member number or password is incorrect.", null);
        }
        return result(account.code(), account.message(), account.userId());
    }

    private static String page(String path, HttpExchange exchange) throws IOException {
        if (path.equals("/auth/forgot")) {
            return "<html><body><p>A mail to reset the password has been sent.</p>"
                    + "<a href=\"app-close://\">Close</a></body></html>";
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            return "<html><body><form method=\"post\" action=\"/auth/account\">"
                    + "<input name=\"mail\"> <input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Create</button></form></body></html>";
        }
        Map<String, String> form = new java.util.HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String userId = String.valueOf(3001 + CREATED.size());
        CREATED.put(form.getOrDefault("mail", "").toLowerCase(), new Account(form.getOrDefault("password", ""), userId, 0, ""));
        return "<html><body><p>Your account has been created.</p>"
                + "<a href=\"app-newuserid://?id=" + userId + "\">Start</a></body></html>";
    }

    private static JSONObject result(int code, String message, String userId) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("message", message);
            if (userId != null) {
                json.put("user_id", userId);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
