/*
 * Two handlers must be registered on a JDK HttpServer before requests arrive. The log handler
 * parses each POST body as a JSON object and appends it to a static list, which tests read with
 * received() and empty with clear(). The PDF handler turns a create request into a one-page PDF
 * held in a static map under a name built from the kind, the first id and a running count, for
 * example unit_prog_12_3.pdf. A later GET of that name serves the stored PDF. The list, the map
 * and the counter are shared across requests and touched only under the class lock. Each handler
 * closes its exchange in a finally block.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the logging server (/log/) and the PDF creation server (/pdf/).
 *
 * /log/&lt;kind&gt; (POST, JSON from JSONSender / TextDownloadLogSender / AdClickSender;
 *   kinds eposter_view, paid_seminar_view, live_ondemand_view, text_download, ad_click):
 *   the JSON is parsed and kept in a static list ({@link #received()}); answer {"code": 0}.
 *   A body that is not a JSON object gets HTTP 400.
 *
 * /pdf/create (POST, JSON from JSONUtils.buildJSONSendCreatePDF: {"kind": "unit_prog"|"unit_sess", "ids": [..]}):
 *   builds a one-page PDF listing the kind and the ids, keeps it in memory and answers the JSON
 *   JSONUtils.getPdfCreateResponse reads: {"id": 0, "name": "", "url": "http://&lt;host&gt;/pdf/files/&lt;name&gt;.pdf"},
 *   or {"id": 1, "name": "&lt;error text&gt;"} for a bad body, an unknown kind or no ids.
 * /pdf/files/&lt;name&gt;.pdf (GET): serves a PDF made before (application/pdf), else HTTP 404.
 */
public final class LogServerStub {

    /** One log post: the path it came to and its JSON body. */
    public record LogEntry(String path, JSONObject body) {
    }

    private static final List<LogEntry> LOGS = new ArrayList<>();
    private static final Map<String, byte[]> PDFS = new LinkedHashMap<>();
    private static int pdfCount;

    private LogServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/log/", LogServerStub::handleLog);
        server.createContext("/pdf/", LogServerStub::handlePdf);
    }

    /** The log posts received so far, oldest first (a copy). */
    public static synchronized List<LogEntry> received() {
        return new ArrayList<>(LOGS);
    }

    /** Forgets the log posts received so far. */
    public static synchronized void clear() {
        LOGS.clear();
    }

    private static synchronized void remember(LogEntry entry) {
        LOGS.add(entry);
    }

    // ---- /log/ ----

    private static void handleLog(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = readBody(exchange);
            JSONObject json;
            try {
                json = new JSONObject(body.trim());
            } catch (JSONException e) {
                send(exchange, 400, "text/plain", ("bad JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            remember(new LogEntry(exchange.getRequestURI().getPath(), json));
            sendJson(exchange, "{\"code\":0}");
        } finally {
            exchange.close();
        }
    }

    // ---- /pdf/ ----

    private static void handlePdf(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/pdf/create")) {
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                sendJson(exchange, createPdf(readBody(exchange), host).toString());
            } else if (path.startsWith("/pdf/files/")) {
                byte[] pdf;
                synchronized (LogServerStub.class) {
                    pdf = PDFS.get(path.substring("/pdf/files/".length()));
                }
                if (pdf == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/pdf", pdf);
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static JSONObject createPdf(String body, String host) {
        String kind;
        List<Integer> ids = new ArrayList<>();
        try {
            JSONObject request = new JSONObject(body.trim());
            kind = request.getString("kind");
            JSONArray array = request.getJSONArray("ids");
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getInt(i));
            }
        } catch (JSONException e) {
            return pdfResult(1, "The request could not be read: " + e.getMessage(), null);
        }
        String title;
        if (kind.equals("unit_prog")) {
            title = "Presentation";
        } else if (kind.equals("unit_sess")) {
            title = "Session presentations";
        } else {
            return pdfResult(1, "Unknown kind: " + kind, null);
        }
        if (ids.isEmpty()) {
            return pdfResult(1, "No presentation ids were given.", null);
        }
        List<String> lines = new ArrayList<>();
        lines.add(title + " (" + kind + ")");
        lines.add("Presentations: " + ids.size());
        StringBuilder line = new StringBuilder("Ids:");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0 && i % 10 == 0) {
                lines.add(line.toString());
                line = new StringBuilder("    ");
            }
            line.append(' ').append(ids.get(i));
        }
        lines.add(line.toString());
        String name;
        synchronized (LogServerStub.class) {
            pdfCount++;
            name = kind + "_" + ids.get(0) + "_" + pdfCount + ".pdf";
            PDFS.put(name, buildPdf(lines));
        }
        String base = "http://" + (host != null ? host : "127.0.0.1:" + StubServer.PORT);
        return pdfResult(0, "", base + "/pdf/files/" + name);
    }

    private static JSONObject pdfResult(int id, String name, String url) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            if (url != null) {
                json.put("url", url);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page A4 PDF (Helvetica) showing the lines (ASCII). */
    static byte[] buildPdf(List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 14 Tf 50 790 Td 18 TL\n");
        for (String l : lines) {
            String escaped = l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            content.append('(').append(escaped).append(") Tj T*\n");
        }
        content.append("ET\n");
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);

        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                null, // content stream
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[objects.length];
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n");
            if (objects[i] == null) {
                write(out, "<< /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                write(out, "endstream\n");
            } else {
                write(out, objects[i] + "\n");
            }
            write(out, "endobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(out, String.format("%010d 00000 n \n", offset));
        }
        write(out, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    // ---- common ----

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
