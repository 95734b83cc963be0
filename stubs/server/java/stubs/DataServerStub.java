package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the event data server (/data/). It serves what MyResources reads:
 * /data/appversion.txt, /data/&lt;event&gt;/version.txt, /data/&lt;event&gt;/update.zip and the
 * what's-new file /data/&lt;event&gt;/whatsnew.json, the session text PDFs /data/text/&lt;file&gt;
 * (stubs/data/text) and the ePoster thumbnails and posters /data/&lt;event&gt;/thumb/&lt;file&gt; and
 * /data/&lt;event&gt;/eposter/&lt;file&gt; (stubs/data/thumb and eposter; 404 for a file not there).
 * Any other path (the audio site, ...) gets a plain page, as {@link SiteServerStub} makes it.
 * update.zip is made at request time from the small conference data set in stubs/data:
 * db/&lt;table&gt;.txt (TSV in the schema's column order) goes to update/db, res/html and res/img
 * to update/res/html and update/res/img.
 */
public final class DataServerStub {
    /** The data set's version; a test raises it to offer an update. */
    public static volatile int version = 1;
    /** Set by a test to make the server fail. */
    public static volatile boolean broken = false;
    /** Extra update/db files (name → content) put into update.zip beside the data set's; tests set them. */
    public static final java.util.Map<String, String> extraDbFiles = new java.util.concurrent.ConcurrentHashMap<>();
    /** The what's-new file served instead of stubs/data/whatsnew.json when set; tests set it. */
    public static volatile String whatsNew = null;
    /** How many times update.zip was downloaded. */
    public static volatile int downloads = 0;

    private static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));

    private DataServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/data/", DataServerStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (broken) {
            send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/appversion.txt")) {
            send(exchange, 200, "text/plain", "27\n".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/version.txt")) {
            send(exchange, 200, "text/plain", (version + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/update.zip")) {
            downloads++;
            send(exchange, 200, "application/zip", zip());
        } else if (path.startsWith("/data/text/") && new File(DATA, path.substring(6)).isFile()) {
            // a session's text PDF (Common.getTextDlUrl + trn_session.pdffile_name), from stubs/data/text
            send(exchange, 200, "application/pdf", Files.readAllBytes(new File(DATA, path.substring(6)).toPath()));
        } else if (path.endsWith("/whatsnew.json")) {
            send(exchange, 200, "application/json", whatsNew != null ? whatsNew.getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(new File(DATA, "whatsnew.json").toPath()));
        } else if (path.matches("/data/[^/]+/(thumb|eposter)/[^/]+")) {
            // an ePoster's thumbnail or poster (trn_endai thumb / eposter URLs), from stubs/data/thumb and eposter
            File file = new File(DATA, path.substring(path.indexOf('/', 6) + 1));
            if (file.isFile()) {
                send(exchange, 200, java.net.URLConnection.guessContentTypeFromName(file.getName()),
                        Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            // any other page the app opens here (the audio site, ...): a plain page
            SiteServerStub.handle(exchange);
        }
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, new File(DATA, "db"), "update/db/");
            for (java.util.Map.Entry<String, String> file : extraDbFiles.entrySet()) {
                zip.putNextEntry(new ZipEntry("update/db/" + file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            add(zip, new File(DATA, "res/html"), "update/res/html/");
            add(zip, new File(DATA, "res/img"), "update/res/img/");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        for (File file : files) {
            if (prefix.equals("update/db/") && extraDbFiles.containsKey(file.getName())) {
                continue;
            }
            zip.putNextEntry(new ZipEntry(prefix + file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
