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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
 * GET  /onepas/messages?userid=…      the member's messages, each with its app-detail link
 * GET  /onepas/messages/&lt;n&gt;?userid=…  message n, which is marked read (message_count falls)
 * GET  /onepas/members/seamless?loginid=…&amp;access_token=…&amp;url=…  seamless login: checks the
 *                                     token (sha256 of "jsog-&lt;member_no&gt;-&lt;yyyyMMddHHmm&gt;", made in the
 *                                     last 10 minutes; else 404) and goes on to url (served here when it is a
 *                                     page of this server, else a link to it)
 * GET  /onepas/members/seamless2?url=…  goes on to url
 * GET  /onepas/members/firstlogin     (through the seamless login) form to set the password; POST
 *                                     sets it, gives the member its user id and links
 *                                     app-setting-completed://&lt;user id&gt;
 * GET  other plain pages (PAGES: whatsnew, whatsnew/&lt;n&gt;, contact, society_info, calendar, …)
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
 *   11111 / first1234 no user id yet (first login: the firstlogin page sets the password and
 *                     gives it the next user id, 2003)
 */
public final class OnePasServerStub {

    /** A member and its server-side state. */
    private static final class Member {
        final String memberNo;
        String password;
        String userId;
        final String name;
        final String furigana;
        final String shozoku;
        final String birthDay;
        byte[] photo;
        String lastModified;
        String device;
        int messageNumber;
        final Set<Integer> read = new HashSet<>();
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

    /** The plainest pages of the society and members sites that the app's web screens open. */
    private static final Map<String, String> PAGES = Map.ofEntries(
            Map.entry("/onepas/messages/new", "<h1>新規メッセージ</h1><p><textarea name=\"body\"></textarea></p><p><a href=\"app-list:\">一覧へ</a></p>"),
            Map.entry("/onepas/whatsnew", "<h1>お知らせ</h1><p>お知らせはありません。</p>"),
            Map.entry("/onepas/contact", "<h1>お問い合わせ</h1><p><a href=\"mailto:office@example.com\">office@example.com</a></p>"),
            Map.entry("/onepas/society_info", "<h1>学会情報</h1><p>事務局: office@example.com</p>"),
            Map.entry("/onepas/calendar", "<h1>イベントカレンダー</h1><p>予定はありません。</p>"),
            Map.entry("/onepas/glossary", "<h1>用語集</h1><p>用語はありません。</p>"),
            Map.entry("/onepas/journal", "<h1>学会誌</h1><p>学会誌はありません。</p>"),
            Map.entry("/onepas/home", "<h1>学会ホームページ</h1>"),
            Map.entry("/onepas/members/top", "<h1>会員サイト</h1>"),
            Map.entry("/onepas/members/mypage", "<h1>マイページ</h1>"),
            Map.entry("/onepas/members/profile", "<h1>プロフィール</h1>"),
            Map.entry("/onepas/members/message", "<h1>会員用DM</h1><p>お知らせはありません。</p>"),
            Map.entry("/onepas/members/forget_password", "<h1>パスワード再設定</h1><p>事務局 (office@example.com) にお問い合わせください。</p>"));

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
            if (path.equals("/onepas/members/firstlogin") && "POST".equalsIgnoreCase(method)) {
                firstLogin(exchange);
                return;
            }
            if ("GET".equalsIgnoreCase(method)) {
                String page;
                synchronized (OnePasServerStub.class) {
                    page = page(path, exchange.getRequestURI().getRawQuery(),
                            "http://" + exchange.getRequestHeaders().getFirst("Host"), null);
                }
                if (page != null) {
                    sendHtml(exchange, 200, page);
                    return;
                }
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
        json.put("message_number", m.messageNumber - m.read.size());
        json.put("contact_number", m.contactNumber);
        json.put("banner_update", m.lastModified);
        return json;
    }

    // --- pages ---

    /** The page at path (GET), or null; who: the member that a seamless login let in. */
    private static String page(String path, String rawQuery, String base, Member who) {
        Member user = byUserId(query(rawQuery, "userid"));
        if (path.equals("/onepas/messages")) {
            StringBuilder list = new StringBuilder("<h1>メッセージ</h1>");
            for (int n = 1; user != null && n <= user.messageNumber; n++) {
                list.append("<p><a href=\"app-detail://").append(base.substring("http://".length()))
                        .append("/onepas/messages/").append(n).append("\">メッセージ ").append(n)
                        .append(user.read.contains(n) ? "" : " (未読)").append("</a></p>");
            }
            return user != null && user.messageNumber > 0 ? list.toString() : list + "<p>メッセージはありません。</p>";
        }
        if (path.matches("/onepas/messages/\\d+")) {
            int n = Integer.parseInt(path.substring("/onepas/messages/".length()));
            if (user == null || n < 1 || n > user.messageNumber) {
                return null;
            }
            user.read.add(n);
            return "<h1>メッセージ " + n + "</h1><p>学会事務局からのお知らせです。</p><p><a href=\"app-list://\">一覧へ</a></p>";
        }
        if (path.matches("/onepas/whatsnew/(push/)?\\d+")) {
            return "<h1>お知らせ " + path.substring(path.lastIndexOf('/') + 1) + "</h1><p>学会からのお知らせです。</p>";
        }
        if (path.equals("/onepas/members/seamless")) {
            Member m = MEMBERS.get(query(rawQuery, "loginid"));
            if (m == null || !validToken(m.memberNo, query(rawQuery, "access_token"))) {
                return null;
            }
            return goOn(query(rawQuery, "url"), base, m);
        }
        if (path.equals("/onepas/members/seamless2")) {
            return goOn(query(rawQuery, "url"), base, who);
        }
        if (path.equals("/onepas/members/firstlogin")) {
            if (who == null || who.userId != null) {
                return "<h1>パスワード設定</h1><p>会員サイトにログインしてください。</p>";
            }
            return "<h1>パスワード設定</h1><form method=\"post\" action=\"/onepas/members/firstlogin\">"
                    + "<input type=\"hidden\" name=\"loginid\" value=\"" + who.memberNo + "\">"
                    + "<input type=\"hidden\" name=\"access_token\" value=\"" + token(who.memberNo, 0) + "\">"
                    + "<p>新しいパスワード <input type=\"password\" name=\"password\"></p><input type=\"submit\" value=\"設定\"></form>";
        }
        return PAGES.get(path);
    }

    /** The page that url names when this server serves it, else a plain link to it. */
    private static String goOn(String url, String base, Member who) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(base + "/")) {
            java.net.URI uri = java.net.URI.create(url);
            return page(uri.getRawPath(), uri.getRawQuery(), base, who);
        }
        return "<p><a href=\"" + url.replace("\"", "&quot;") + "\">" + url.replace("<", "&lt;") + "</a></p>";
    }

    /** POST (form: loginid, access_token, password): the first-login password is set and the member gets its user id. */
    private static void firstLogin(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String password = query(form, "password");
        String userId = null;
        synchronized (OnePasServerStub.class) {
            Member m = MEMBERS.get(query(form, "loginid"));
            if (m != null && m.userId == null && validToken(m.memberNo, query(form, "access_token"))
                    && password != null && !password.isEmpty()) {
                int max = 2000;
                for (Member other : MEMBERS.values()) {
                    max = other.userId != null ? Math.max(max, Integer.parseInt(other.userId)) : max;
                }
                m.password = password;
                m.userId = userId = String.valueOf(max + 1);
                m.lastModified = now();
            }
        }
        if (userId == null) {
            sendHtml(exchange, 400, "<h1>パスワード設定</h1><p>パスワードを設定できませんでした。</p>");
            return;
        }
        sendHtml(exchange, 200, "<h1>パスワード設定</h1><p>パスワードを設定しました。</p><p><a href=\"app-setting-completed://"
                + userId + "\">アプリに戻る</a></p>");
    }

    /** The seamless login token of the member, made minutesAgo minutes ago. */
    private static String token(String memberNo, int minutesAgo) {
        String time = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(("jsog-" + memberNo + "-" + time).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean validToken(String memberNo, String accessToken) {
        for (int minutes = 0; minutes < 10; minutes++) {
            if (token(memberNo, minutes).equals(accessToken)) {
                return true;
            }
        }
        return false;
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
