package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the payment (billing) server (/payment/), asked by
 * jp.co.prineza.myschedule.paidseminar.CoreRMSServer whether a name-card ID has bought a paid
 * seminar (string resource gates_paymentUrl points here).
 *
 * POST /payment/check  {"event","loginid","uuid","item_cd":["..."]}
 *   402 not purchased: the answer for every request, since no purchase can be made here
 *   200 purchased: only after test code called {@link #setPaid(boolean)} with true
 *   404 the login ID is empty (no name-card login)
 * Every answer is JSON {"code": "&lt;HTTP status&gt;", "message": "..."} with that HTTP status; a body
 * that is not the expected JSON (or has no item codes) gets 400, other paths 404, other methods 405.
 */
public final class PaymentServerStub {

    /** Answer 200 (purchased) instead of 402. Only tests set this. */
    private static volatile boolean paid = false;

    private PaymentServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/payment/", PaymentServerStub::handle);
    }

    /** For tests only: makes every purchase check answer purchased (true) or not purchased (false). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/payment/check")) {
                NameCardServerStub.send(exchange, 404, "not found");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                NameCardServerStub.send(exchange, 405, "method not allowed");
                return;
            }
            String loginId;
            JSONArray items;
            try {
                JSONObject body = new JSONObject(NameCardServerStub.readBody(exchange));
                loginId = body.getString("loginid");
                items = body.getJSONArray("item_cd");
            } catch (JSONException e) {
                NameCardServerStub.send(exchange, 400, "bad request");
                return;
            }
            if (items.length() == 0) {
                NameCardServerStub.send(exchange, 400, "bad request");
                return;
            }
            if (loginId.isEmpty()) {
                NameCardServerStub.send(exchange, 404, "This ID is not registered.");
                return;
            }
            if (paid) {
                NameCardServerStub.send(exchange, 200, "");
            } else {
                NameCardServerStub.send(exchange, 402, "This seminar has not been purchased.");
            }
        } finally {
            exchange.close();
        }
    }
}
