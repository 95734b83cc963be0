package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the OnePAS member servers (/onepas/), answering the JSON that
 * jp.co.prineza.myschedule.onepas.OnePasServer builds and parses (the JSON is described at the
 * top of that class; string resources op_*Url point here).
 *
 * POST /onepas/login          {"member_no","password","uuid","force"}            → member info answer
 * POST /onepas/upgrade        {"userid","member_no","password","uuid","force"}   → member info answer
 * POST /onepas/member_info    {"userid","uuid","force"}                          → member info answer
 * POST /onepas/login_check    {"userid","uuid","force"}                          → {"code","title","message"}
 * POST /onepas/message_count  {"userid"}                                         → {"code","message","message_number","contact_number","banner_update"}
 * GET  /onepas/photo/&lt;member_no&gt;.jpg                                             member photo (404 when none)
 * GET  /onepas/photo_upload?userid=…  form to upload the member photo; POST (multipart) stores it
 *                                     and answers a page whose link app-finish: closes the app screen
 * GET  /onepas/messages, /onepas/messages/new, /onepas/whatsnew, /onepas/contact
 *                                     plain pages for the app's web screens (op_messageListUrl, …)
 *
 * Member info answer: {"code":0,"title":"","message":"","member":{"userid","member_no","name",
 * "furigana","shozoku","photo_url","birth_day","last_modified"}}
 * Codes: 0 ok (member.userid "" = first login: the real password is not set yet),
 *        2 wrong member number or password,
 *        10 the member card is in use on another device (member included; send again with
 *           force=true to move it to this device),
 *        11 login check: the card has moved to another device,
 *        12 unknown user id, 400 the body is not the expected JSON.
 * A device (uuid) holds a member's card from its first login; login/upgrade/member_info from
 * another device answer 10 unless force is true. Other paths get HTTP 404, wrong methods 405.
 *
 * Members held in memory (reset() restores them):
 *   12345 / pass1234  user id 2001  with photo, 3 unread messages
 *   67890 / pass5678  user id 2002  no photo
 *   11111 / first1234 no user id yet (first login)
 */
public final class OnePasServerStub {

    /** A member and its server-side state. */
    private static final class Member {
        final String memberNo;
        final String password;
        String userId;
        final String name;
        final String furigana;
        final String shozoku;
        final String birthDay;
        byte[] photo;
        String lastModified;
        String device;
        int messageNumber;
        int contactNumber;

        Member(String memberNo, String password, String userId, String name, String furigana,
               String shozoku, String birthDay, byte[] photo, int messageNumber) {
            this.memberNo = memberNo;
            this.password = password;
            this.userId = userId;
            this.name = name;
            this.furigana = furigana;
            this.shozoku = shozoku;
            this.birthDay = birthDay;
            this.photo = photo;
            this.messageNumber = messageNumber;
            this.lastModified = now();
        }
    }

    private static final Map<String, Member> MEMBERS = new LinkedHashMap<>();

    /** The plainest pages of the members site that the app's web screens open. */
    private static final Map<String, String> PAGES = Map.of(
            "/onepas/messages", "<h1>メッセージ</h1><p>メッセージはありません。</p>",
            "/onepas/messages/new", "<h1>新規メッセージ</h1><p><textarea name=\"body\"></textarea></p><p><a href=\"app-list:\">一覧へ</a></p>",
            "/onepas/whatsnew", "<h1>お知らせ</h1><p>お知らせはありません。</p>",
            "/onepas/contact", "<h1>お問い合わせ</h1><p><a href=\"mailto:office@example.com\">office@example.com</a></p>");

    static {
        reset();
    }

    private OnePasServerStub() {
    }

    public static void register(HttpServer server) {
        server.createContext("/onepas/", OnePasServerStub::handle);
    }

    /** Restores the initial members (no device bound). */
    public static synchronized void reset() {
        MEMBERS.clear();
        addMember("12345", "pass1234", "2001", "学会 太郎", "ガッカイ タロウ", "東京大学", "1980/04/01", true, 3);
        addMember("67890", "pass5678", "2002", "学会 花子", "ガッカイ ハナコ", "大阪大学", "1985/10/10", false, 0);
        addMember("11111", "first1234", null, "初回 一郎", "ショカイ イチロウ", "京都大学", "1990/01/01", false, 0);
    }

    /** Adds (or replaces) a member; userId null = first login not finished. */
    public static synchronized void addMember(String memberNo, String password, String userId, String name,
                                              String furigana, String shozoku, String birthDay,
                                              boolean withPhoto, int messageNumber) {
        MEMBERS.put(memberNo, new Member(memberNo, password, userId, name, furigana, shozoku, birthDay,
                withPhoto ? makePhoto(memberNo) : null, messageNumber));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/onepas/photo/")) {
                if (!"GET".equalsIgnoreCase(method)) {
                    send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                sendPhoto(exchange, path.substring("/onepas/photo/".length()));
                return;
            }
            if (path.equals("/onepas/photo_upload")) {
                photoUpload(exchange);
                return;
            }
            if (PAGES.containsKey(path) && "GET".equalsIgnoreCase(method)) {
                sendHtml(exchange, 200, PAGES.get(path));
                return;
            }
            if (!path.equals("/onepas/login") && !path.equals("/onepas/upgrade")
                    && !path.equals("/onepas/member_info") && !path.equals("/onepas/login_check")
                    && !path.equals("/onepas/message_count")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equalsIgnoreCase(method)) {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer;
            try {
                JSONObject req = new JSONObject(body);
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                synchronized (OnePasServerStub.class) {
                    switch (path) {
                        case "/onepas/login":
                            answer = login(req, null, base);
                            break;
                        case "/onepas/upgrade":
                            answer = login(req, req.getString("userid"), base);
                            break;
                        case "/onepas/member_info":
                            answer = memberInfo(req, base);
                            break;
                        case "/onepas/login_check":
                            answer = loginCheck(req);
                            break;
                        default:
                            answer = messageCount(req);
                            break;
                    }
                }
            } catch (JSONException e) {
                answer = code(400, "Bad request: " + e.getMessage());
            }
            send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Login (nowUserId null) or upgrade of the (non-member) account nowUserId to the member. */
    private static JSONObject login(JSONObject req, String nowUserId, String base) throws JSONException {
        if (nowUserId != null && nowUserId.isEmpty()) {
            return code(400, "Bad request: userid is empty");
        }
        Member m = MEMBERS.get(req.getString("member_no"));
        if (m == null || !m.password.equals(req.getString("password"))) {
            return code(2, "会員番号またはパスワードが違います。");
        }
        String uuid = req.getString("uuid");
        if (m.device != null && !m.device.equals(uuid) && !req.optBoolean("force", false)) {
            return withMember(code(10, "この会員証は別の端末で使用中です。この端末で使用しますか？"), m, base);
        }
        // upgrade: from now on the app uses the member's user id instead of nowUserId (a member
        // whose first login is not finished answers userid "": the members site sets the password)
        m.device = uuid;
        return withMember(code(0, ""), m, base);
    }

    private static JSONObject memberInfo(JSONObject req, String base) throws JSONException {
        Member m = byUserId(req.getString("userid"));
        if (m == null) {
            return code(12, "会員情報が見つかりません。");
        }
        String uuid = req.getString("uuid");
        if (m.device != null && !m.device.equals(uuid) && !req.optBoolean("force", false)) {
            return withMember(code(10, "この会員証は別の端末で使用中です。この端末で使用しますか？"), m, base);
        }
        m.device = uuid;
        return withMember(code(0, ""), m, base);
    }

    private static JSONObject loginCheck(JSONObject req) throws JSONException {
        Member m = byUserId(req.getString("userid"));
        if (m == null) {
            return code(12, "会員情報が見つかりません。");
        }
        String uuid = req.getString("uuid");
        if (m.device == null || m.device.equals(uuid) || req.optBoolean("force", false)) {
            m.device = uuid;
            return code(0, "");
        }
        return code(11, "この会員証は別の端末で使用されています。");
    }

    private static JSONObject messageCount(JSONObject req) throws JSONException {
        Member m = byUserId(req.getString("userid"));
        if (m == null) {
            return code(12, "会員情報が見つかりません。");
        }
        JSONObject json = code(0, "");
        json.put("message_number", m.messageNumber);
        json.put("contact_number", m.contactNumber);
        json.put("banner_update", m.lastModified);
        return json;
    }

    // --- member photo ---

    private static void sendPhoto(HttpExchange exchange, String file) throws IOException {
        Member m;
        synchronized (OnePasServerStub.class) {
            m = file.endsWith(".jpg") ? MEMBERS.get(file.substring(0, file.length() - 4)) : null;
        }
        if (m == null || m.photo == null) {
            send(exchange, 404, "text/plain", "no photo".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/jpeg", m.photo);
    }

    /** GET: upload form; POST (multipart/form-data, field "photo"): stores the photo. */
    private static void photoUpload(HttpExchange exchange) throws IOException {
        String userId = query(exchange.getRequestURI().getRawQuery(), "userid");
        Member m;
        synchronized (OnePasServerStub.class) {
            m = userId != null ? byUserId(userId) : null;
        }
        if (m == null) {
            sendHtml(exchange, 404, "<p>会員情報が見つかりません。</p>");
            return;
        }
        if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendHtml(exchange, 200, "<form method=\"post\" enctype=\"multipart/form-data\" action=\"photo_upload?userid="
                    + URLEncoder.encode(userId, StandardCharsets.UTF_8) + "\"><input type=\"file\" name=\"photo\" accept=\"image/*\"><input type=\"submit\" value=\"登録\"></form>");
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET or POST".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] photo = firstFilePart(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        if (photo == null || photo.length == 0) {
            sendHtml(exchange, 400, "<p>写真がありません。</p>");
            return;
        }
        synchronized (OnePasServerStub.class) {
            m.photo = photo;
            m.lastModified = now();
        }
        sendHtml(exchange, 200, "<p>登録しました。</p><p><a href=\"app-finish:\">閉じる</a></p>");
    }

    /** The content of the first part with a filename in a multipart/form-data body. */
    private static byte[] firstFilePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("--" + boundary);
        while (part >= 0) {
            int headerEnd = text.indexOf("\r\n\r\n", part);
            if (headerEnd < 0) {
                return null;
            }
            String headers = text.substring(part, headerEnd);
            int start = headerEnd + 4;
            int end = text.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), start);
            if (end < 0) {
                return null;
            }
            if (headers.contains("filename=")) {
                byte[] content = new byte[end - start];
                System.arraycopy(body, start, content, 0, content.length);
                return content;
            }
            part = end + 2;
        }
        return null;
    }

    // --- helpers ---

    private static Member byUserId(String userId) {
        for (Member m : MEMBERS.values()) {
            if (userId != null && userId.equals(m.userId)) {
                return m;
            }
        }
        return null;
    }

    private static JSONObject code(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("title", "");
            json.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static JSONObject withMember(JSONObject json, Member m, String base) throws JSONException {
        JSONObject member = new JSONObject();
        member.put("userid", m.userId != null ? m.userId : "");
        member.put("member_no", m.memberNo);
        member.put("name", m.name);
        member.put("furigana", m.furigana);
        member.put("shozoku", m.shozoku);
        member.put("photo_url", m.photo != null ? base + "/onepas/photo/" + m.memberNo + ".jpg" : "");
        member.put("birth_day", m.birthDay);
        member.put("last_modified", m.lastModified);
        json.put("member", member);
        return json;
    }

    static String query(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && key.equals(pair.substring(0, eq))) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    /** A small JPEG (a coloured square) standing for a member photo. */
    private static byte[] makePhoto(String seed) {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3060A0 ^ (seed.hashCode() & 0x7F7F7F)));
        g.fillRect(0, 0, 120, 160);
        g.setColor(Color.WHITE);
        g.fillOval(30, 20, 60, 60);
        g.fillRect(20, 90, 80, 70);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void sendHtml(HttpExchange exchange, int status, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>";
        send(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
