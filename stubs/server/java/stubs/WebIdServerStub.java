package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WebID sign-in service (/webid/), whose base URL is sys_settei 57
 * (HomeWebIdAuthDialogFragment loads &lt;base&gt;initial-login?eventId=..&amp;uuid=..&amp;lang=ja|en).
 *
 * GET  /webid/initial-login  a plain sign-in page: a form (mail, password) and a "later" link
 *                            app-skip:later. Without eventId or uuid: HTTP 400.
 * POST /webid/initial-login  form mail/password: a known account answers a page whose link
 *                            app-authok://&lt;WebID&gt; hands the WebID to the app; otherwise the
 *                            form again with an error line.
 * Accounts: taro@example.com / pass1234 → WebID W1001.
 */
public final class WebIdServerStub {
    private static final Map<String, String[]> ACCOUNTS = Map.of(
            "taro@example.com", new String[]{"pass1234", "W1001"});

    private WebIdServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/webid/", WebIdServerStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestURI().getPath().equals("/webid/initial-login")) {
                send(exchange, 404, "<p>Not found</p>");
            } else if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] account = ACCOUNTS.get(form.getOrDefault("mail", ""));
                if (account != null && account[0].equals(form.get("password"))) {
                    send(exchange, 200, "<p>Signed in.</p><p><a href=\"app-authok://" + account[1] + "\">Continue</a></p>");
                } else {
                    send(exchange, 200, "<p>The mail address or password is wrong.</p>" + form());
                }
            } else if (!query.containsKey("eventId") || !query.containsKey("uuid")) {
                send(exchange, 400, "<p>eventId and uuid are required.</p>");
            } else {
                send(exchange, 200, form());
            }
        } finally {
            exchange.close();
        }
    }

    private static String form() {
        return "<form method=\"post\"><p>WebID sign-in</p>"
                + "<p><input name=\"mail\" type=\"email\"></p><p><input name=\"password\" type=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"></p></form><p><a href=\"app-skip:later\">Later</a></p>";
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
