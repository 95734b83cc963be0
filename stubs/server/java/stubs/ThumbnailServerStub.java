package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the thumbnail-rendering server (/livethumb, string resource common_liveThumbUrl),
 * which jp.co.prineza.myschedule.common.ThumbnailCommon asks for the thumbnails of ePosters and
 * sessions. The real server draws play buttons, titles and dates over the base image; this plain
 * one answers with the base image itself.
 *
 * GET /livethumb?basethumb=&lt;image URL&gt;&amp;...: the image that basethumb names, fetched from
 * there with its content type; 400 without an http(s) basethumb, 404 when the image cannot be had.
 */
public final class ThumbnailServerStub {

    private ThumbnailServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/livethumb", ThumbnailServerStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String base = OnePasServerStub.query(exchange.getRequestURI().getRawQuery(), "basethumb");
        if (base == null || !base.matches("https?://.+")) {
            DataServerStub.send(exchange, 400, "text/plain", "400 Bad Request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DataServerStub.send(exchange, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try (InputStream in = conn.getInputStream()) {
                DataServerStub.send(exchange, 200, conn.getContentType(), in.readAllBytes());
            }
        } catch (IOException e) {
            DataServerStub.send(exchange, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }
}
