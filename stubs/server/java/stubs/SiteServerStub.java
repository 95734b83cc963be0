package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the event's web sites: the post URL (sys_settei 102, /post/) and the post-event
 * URL (sys_settei 103, /postevent/) whose pages the in-app browsers open (seminar page, special
 * pages, highlights, remote HTML).
 *
 * GET /post/... and /postevent/...: a path ending in .pdf gets a one-page PDF (application/pdf),
 * any other path a small HTML page naming the path. Other methods get 405.
 */
public final class SiteServerStub {

    private SiteServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/post/", SiteServerStub::handle);
        server.createContext("/postevent/", SiteServerStub::handle);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            DataServerStub.send(exchange, 405, "text/plain", "405".getBytes(StandardCharsets.UTF_8));
        } else if (path.toLowerCase().endsWith(".pdf")) {
            DataServerStub.send(exchange, 200, "application/pdf", pdf(path));
        } else {
            String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><p>"
                    + path.replace("<", "&lt;") + "</p></body></html>";
            DataServerStub.send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A minimal one-page PDF that shows the path. */
    private static byte[] pdf(String path) {
        String text = path.replaceAll("[()\\\\]", "_");
        String stream = "BT /F1 12 Tf 40 780 Td (" + text + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
