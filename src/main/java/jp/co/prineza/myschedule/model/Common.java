/*
 * Static helpers shared by the app's screens. They cover connectivity and window-size checks,
 * dip/px and font-scale conversion, hashing, string replacement and joining, and current-time
 * strings. A per-install UUID and the refresh flags live in one private SharedPreferences file. OK
 * dialogs are skipped when the Activity is finishing or destroyed. Other helpers fill
 * related-website placeholders in an HTML template and rewrite URLs for the virtual venue host.
 * replaceSB does the substitution for setRelatedWebSites, getHashString supplies the MD5 token,
 * and isMicevirtual gates all three virtual-venue URL helpers.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import jp.co.prineza.myschedule.common.UrlUtils;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.resource.KaisaiStatus;

/**
 * 共通ユーティリティ（通信状態、画面サイズ、ハッシュ、文字列置換、ダイアログ、URL 加工など）。
 */
public class Common {

    /** 検索画面：データ更新後にスピナーの内容を読み直す */
    public interface SpinnerDataLoader {
        /**
         * Called on the screen held in searchActivity_ so that it reloads its spinner choices from
         * the refreshed data.
         */
        void loadSpinnerData();
    }

    /** 表示中の検索画面（なければ null）。データ更新後に MyResources が読み直しを依頼する */
    public static SpinnerDataLoader searchActivity_ = null;

    /** Common が使う SharedPreferences の名前 */
    private static final String PREFS_NAME = "common_preferences";
    /**
     * Preference key under which getUUID stores the install UUID, written once and reused after
     * that.
     */
    private static final String KEY_UUID = "uuid";
    /**
     * Flag keys that the setRefresh methods set to true; these methods only ever write true.
     */
    private static final String KEY_REFRESH_BOOKMARK = "refresh_bookmark";
    private static final String KEY_REFRESH_PROGRAM = "refresh_program";

    /** ミーティング（バーチャル）サイトのトークン等のクエリキー */
    private static final String QUERY_KEY_ID = "id";
    private static final String QUERY_KEY_LOGINID = "loginid";
    /**
     * addTokenWhenMicevirtual leaves any URL that already carries this key untouched, so a token
     * is never added twice.
     */
    private static final String QUERY_KEY_TOKEN = "token";
    private static final String QUERY_KEY_QAURL = "qaurl";

    /** 関連 Web サイトのプレースホルダ */
    private static final String RELWEB_TITLE = "{RELWEB_TITLE";
    /**
     * No closing brace: the site number and "}" are appended per entry, giving keys such as
     * "{RELWEB_URL2}".
     */
    private static final String RELWEB_URL = "{RELWEB_URL";
    private static final String RELWEB_DISPLAY = "{RELWEB_DISPLAY}";
    /**
     * Matches the numbered title and URL keys still in the template after filling, such as
     * {RELWEB_TITLE3} when only two sites were given; {RELWEB_DISPLAY} does not match and is
     * always replaced first.
     */
    private static final Pattern RELWEB_REST = Pattern.compile("\\{RELWEB_(TITLE|URL)\\d+\\}");

    /**
     * All members are static, so no instance is ever created.
     */
    private Common() {
    }

    /*-----------------------------------------------------------------------
     * 通信
     *-----------------------------------------------------------------------*/

    /**
     * ネットワークに接続しているか。
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        // A null context counts as offline instead of throwing.
        if (context == null) {
            return false;
        }
        // The service is looked up through the application context, and a missing manager is also
        // reported as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // The active network info is null when there is no default network, which gives false; the
        // deprecated call is why the method carries the suppression.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /*-----------------------------------------------------------------------
     * 画面サイズ
     *-----------------------------------------------------------------------*/

    /**
     * 画面（ウィンドウ）の幅（px）。
     */
    public static int getDisplayWidth(Context context) {
        // On Android 11 and later, an Activity's current window metrics give the window bounds,
        // which can be smaller than the display in multi-window mode.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ((Activity) context).getWindowManager().getCurrentWindowMetrics().getBounds().width();
        }
        // Used for non-Activity contexts and older releases, where it is the display width from
        // resources.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 画面（ウィンドウ）の高さ（px）。
     */
    public static int getDisplayHeight(Context context) {
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ((Activity) context).getWindowManager().getCurrentWindowMetrics().getBounds().height();
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * dip を px に変換する。
     */
    public static int getPixelFromDip(Context context, int dip) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel; for example, 10 dip at density 2.75 is 27.5, which becomes
        // 28.
        return Math.round(dip * dm.density);
    }

    /**
     * px を dip に変換する。
     */
    public static int getDipFromPixel(Context context, int pixel) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dividing an int by the float density keeps the fraction until rounding; for example, 100
        // px at density 3 is 33.3, which becomes 33.
        return Math.round(pixel / dm.density);
    }

    /**
     * 画像サイズ（px）をユーザーの文字サイズ設定（fontScale）に合わせて拡大縮小する。
     * ボタンの文字と並べる画像に使う。
     */
    public static int scale(Context context, int size) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        // A zero or negative scale falls back to 1, so the size is returned unscaled.
        if (fontScale <= 0f) {
            fontScale = 1f;
        }
        // For example, 24 px at fontScale 1.3 is 31.2, which becomes 31.
        return Math.round(size * fontScale);
    }

    /**
     * タブレット（最小幅 600dp 以上）か。
     */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Smallest width does not change with rotation, so a device is classed the same in
        // portrait and in landscape.
        return config.smallestScreenWidthDp >= 600;
    }

    /*-----------------------------------------------------------------------
     * 文字列
     *-----------------------------------------------------------------------*/

    /**
     * 文字列のハッシュ値（小文字 16 進）を返す。アルゴリズムが使えない場合は null。
     *
     * @param text      対象文字列（UTF-8）
     * @param algorithm "MD5"、"SHA-256" など
     */
    public static String getHashString(String text, String algorithm) {
        // Null input returns null, the same failure value as an unknown algorithm.
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into an int from 0 to 255, so each byte yields
                // exactly two digits; for example, byte -1 becomes "ff".
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            // The result is twice the digest length: 32 characters for MD5 and 64 for SHA-256.
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * マップのキー文字列をすべて値に置き換える（正規表現ではなく文字列として）。
     */
    public static String replaceWords(String text, Map<String, String> words) {
        if (text == null || words == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> e : words.entrySet()) {
            // An empty key is skipped because String.replace with "" would insert the value
            // between every character.
            if (e.getKey() == null || e.getKey().isEmpty()) {
                continue;
            }
            // Entries are applied one after another in map order, so a later key also matches text
            // inserted by an earlier value; a null value deletes the key.
            result = result.replace(e.getKey(), e.getValue() != null ? e.getValue() : "");
        }
        return result;
    }

    /**
     * StringBuilder 内の key をすべて val に置き換える（null は空文字）。
     *
     * @return 引数の StringBuilder
     */
    public static StringBuilder replaceSB(String key, String val, StringBuilder sb) {
        // An empty key is refused because indexOf("") matches at every position and the loop below
        // would never end.
        if (sb == null || key == null || key.isEmpty()) {
            return sb;
        }
        String value = (val != null) ? val : "";
        int index = sb.indexOf(key);
        while (index >= 0) {
            sb.replace(index, index + key.length(), value);
            // The search resumes after the inserted value, so a value that contains the key is not
            // replaced again; for example, key "a" with value "aa" turns "a" into "aa" and stops.
            index = sb.indexOf(key, index + value.length());
        }
        return sb;
    }

    /**
     * http / https のスキーム名、またはそのスキームで始まる URL か。
     */
    public static boolean hasProtocol(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim().toLowerCase(Locale.US);
        return s.equals("http") || s.equals("https")
                || s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * DB の氏名を表示用にする。姓と名の区切り "|"（検索用）を空白にする。null は null のまま。
     */
    public static String toDisplayName(String name) {
        if (name == null) {
            return null;
        }
        // Every "|" becomes a space before trimming, so "Sei|Mei" gives "Sei Mei" and "|Mei" gives
        // "Mei".
        return name.replace('|', ' ').trim();
    }

    /**
     * 空でない要素を読点（、）でつなぐ。
     */
    public static String getDokutenString(List<String> list) {
        // Null and empty items are dropped; for example, ["A", "", null, "B"] gives "A、B".
        return join(list, "、");
    }

    /**
     * 空でない要素をカンマ（, ）でつなぐ。
     */
    public static String getCommaString(List<String> list) {
        return join(list, ", ");
    }

    /**
     * A null list, or one with no non-empty items, gives "".
     */
    private static String join(List<String> list, String separator) {
        if (list == null) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String s : list) {
            if (s != null && !s.isEmpty()) {
                items.add(s);
            }
        }
        return TextUtils.join(separator, items);
    }

    /**
     * int 配列をカンマ区切り（"1,2,3"）にする。
     */
    public static String getCSVString(int[] values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The comma goes before every value except the first; {1,2,3} gives "1,2,3" and an empty
        // array gives "".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * セッション名に共催者名を付ける（共催者がなければセッション名のみ）。
     */
    public static String toSessionNameWithKyosai(String sessionName, String kyosai) {
        String name = (sessionName != null) ? sessionName : "";
        // A blank co-sponsor counts as none, but a non-blank one is appended untrimmed.
        if (kyosai == null || kyosai.trim().isEmpty()) {
            return name;
        }
        // Japanese uses full-width brackets; for example, "S1" with "X" gives "S1（共催：X）", or "S1
        // (Co-sponsored by X)" in English.
        if (ResourceConverter.isJa()) {
            return name + "（共催：" + kyosai + "）";
        }
        return name + " (Co-sponsored by " + kyosai + ")";
    }

    /**
     * HTML を装飾なしの文字列にする。
     */
    public static CharSequence toPlainText(String html) {
        // Null HTML gives an empty result instead of throwing.
        if (html == null) {
            return "";
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /*-----------------------------------------------------------------------
     * 日時
     *-----------------------------------------------------------------------*/

    /**
     * 現在日時を "yyyy/MM/dd HH:mm:ss" で返す（広告の掲載期間との比較用）。
     */
    public static String getCurrentDateTime() {
        // Fixed-width, zero-padded fields make plain string comparison follow time order.
        return now("yyyy/MM/dd HH:mm:ss");
    }

    /**
     * 現在日時を指定の形式で返す。
     */
    public static String now(String format) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; it uses
        // the device time zone and ASCII digits from Locale.US.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * 開催日・開始時刻・終了時刻から、今が開催中か。
     *
     * @param date  開催日（内部形式）
     * @param start 開始時刻 "H:mm"
     * @param end   終了時刻 "H:mm"
     */
    public static boolean isNowOn2(String date, String start, String end) {
        // True only when KaisaiStatus reports STATUS_ONGOING for the given day and times.
        return KaisaiStatus.getKaisaiStatus(0, date, start, end, false) == KaisaiStatus.STATUS_ONGOING;
    }

    /*-----------------------------------------------------------------------
     * 端末 ID・更新フラグ
     *-----------------------------------------------------------------------*/

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives every caller the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * この端末（インストール）の UUID。初回に乱数で作り保存する。
     */
    public static synchronized String getUUID(Context context) {
        // Synchronized so that two first calls on different threads cannot each create and store a
        // different UUID.
        SharedPreferences sp = prefs(context);
        String uuid = sp.getString(KEY_UUID, null);
        // A stored empty string is treated as missing and replaced.
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once, so the next call reads this UUID
            // even before the disk write finishes.
            sp.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * マイリスト（ブックマーク）画面に再読込みが必要であることを記録する。
     */
    public static void setRefreshForBookmark(Context context) {
        prefs(context).edit().putBoolean(KEY_REFRESH_BOOKMARK, true).apply();
    }

    /**
     * プログラム（日程表）画面に再読込みが必要であることを記録する。
     */
    public static void setRefreshForProgram(Context context) {
        prefs(context).edit().putBoolean(KEY_REFRESH_PROGRAM, true).apply();
    }

    /*-----------------------------------------------------------------------
     * ダイアログ
     *-----------------------------------------------------------------------*/

    private static boolean canShowDialog(Activity activity) {
        // Showing a dialog on a finishing or destroyed Activity would fail because its window is
        // gone, so such calls are dropped.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * OK ボタンだけのダイアログを表示し、そのダイアログを返す（表示できなければ null）。
     */
    public static AlertDialog showAlertDialog(Activity activity, String title, String message) {
        if (!canShowDialog(activity)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), null);
        // A null or empty title leaves the dialog without a title area.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * OK ボタンだけのダイアログを表示する。
     */
    public static void showDialog(Activity activity, String title, String message) {
        // The same as showAlertDialog but without returning the dialog.
        showAlertDialog(activity, title, message);
    }

    /**
     * ダイアログを表示し、閉じたら Activity を終了する。
     */
    public static void showDialogAndFinish(final Activity activity, String title, String message) {
        if (!canShowDialog(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), null);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        // finish runs on dismiss rather than on the button, so any dismissal of this dialog ends
        // the Activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                activity.finish();
            }
        });
        dialog.show();
    }

    /*-----------------------------------------------------------------------
     * HTML テンプレート
     *-----------------------------------------------------------------------*/

    /**
     * 関連 Web サイトをテンプレートに埋め込む。
     * <p>
     * relatedWebSites: サイトをカンマまたは改行で区切る。各サイトは "タイトル|URL" または "URL"
     * （タイトルなしは URL をタイトルにする）。
     * テンプレートのキー: {RELWEB_TITLEn}、{RELWEB_URLn}（n = 1, 2, …。HTML エスケープ済みの値）、
     * {RELWEB_DISPLAY}（サイトがなければ "none"、あれば "block"）。使われなかった番号のキーは消す。
     *
     * @param activity        Activity
     * @param sb              テンプレート
     * @param relatedWebSites 関連 Web サイト（null / 空はなし）
     * @param isSession       セッション画面なら true、抄録画面なら false（キーは共通）
     */
    public static void setRelatedWebSites(Activity activity, StringBuilder sb, String relatedWebSites,
                                          boolean isSession) {
        if (sb == null) {
            return;
        }
        int count = 0;
        if (relatedWebSites != null) {
            for (String entry : relatedWebSites.split("[,\\r\\n]+")) {
                String item = entry.trim();
                if (item.isEmpty()) {
                    continue;
                }
                String title;
                String url;
                // Only the first "|" separates the title, so the URL may contain more bars; "|u"
                // has an empty title, which becomes the URL below.
                int bar = item.indexOf('|');
                if (bar >= 0) {
                    title = item.substring(0, bar).trim();
                    url = item.substring(bar + 1).trim();
                } else {
                    title = item;
                    url = item;
                }
                // An entry such as "T|" has no URL and is skipped without using up a number.
                if (url.isEmpty()) {
                    continue;
                }
                if (title.isEmpty()) {
                    title = url;
                }
                // Numbers count only the kept sites, so they stay contiguous; for example, "x,|,y"
                // fills slot 1 with x and slot 2 with y.
                count++;
                // Title and URL are HTML-escaped, so characters such as & and < do not break the
                // template markup.
                replaceSB(RELWEB_TITLE + count + "}", TextUtils.htmlEncode(title), sb);
                replaceSB(RELWEB_URL + count + "}", TextUtils.htmlEncode(url), sb);
            }
        }
        // Runs after the loop, once the count of kept sites is final.
        replaceSB(RELWEB_DISPLAY, count > 0 ? "block" : "none", sb);
        // The Matcher reads the builder but cannot edit it in place, so the cleaned text is copied
        // back into the same builder the caller holds.
        String rest = RELWEB_REST.matcher(sb).replaceAll("");
        sb.setLength(0);
        sb.append(rest);
    }

    /*-----------------------------------------------------------------------
     * URL
     *-----------------------------------------------------------------------*/

    /**
     * IC テキストダウンロードの基底 URL（末尾 "/"。ファイル名を付けて使う）。
     */
    public static String getTextDlUrl(Context context) {
        // Callers append a file name to this base.
        return context.getString(R.string.common_textDlUrl);
    }

    /**
     * PDF 作成 API の URL。
     */
    public static String getPdfCreateUrl(Context context) {
        return context.getString(R.string.common_pdfCreateUrl);
    }

    /**
     * URL がバーチャル会場サイトのものか。
     */
    private static boolean isMicevirtual(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        // Only an exact, case-insensitive host match counts; URLs without a host and subdomains of
        // the domain give false.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(UrlUtils.DOMAIN_MICE_VIRTUAL);
    }

    /**
     * バーチャル会場サイトの URL なら、そこから開く Q&amp;A ポップアップの URL を作る。
     * Q&amp;A はアプリの投稿サーバー（sys_settei の post URL）の "qa" に kind と id を付けたもの。
     * バーチャル会場サイトでない、または投稿サーバーが未設定なら空文字。
     *
     * @param url  表示する URL（ePoster など）
     * @param kind 種別（2: ePoster）
     * @param id   演題 ID など
     */
    public static String buildQAUrlWhenMicevirtual(Context context, String url, int kind, int id) {
        if (!isMicevirtual(url)) {
            return "";
        }
        // A null or empty base means no Q&A server is set, and an empty string is returned.
        String base = UrlUtils.getApiUrl(context, "qa");
        if (base == null || base.isEmpty()) {
            return "";
        }
        // appendQueryParameter encodes each value; with kind 2 and id 15 the URL ends in
        // "?kind=2&id=15&event=…&lang=…&device=appli", with the base's own query kept in front.
        return Uri.parse(base).buildUpon()
                .appendQueryParameter("kind", Integer.toString(kind))
                .appendQueryParameter("id", Integer.toString(id))
                .appendQueryParameter("event", EventUtils.getEventCode(context))
                .appendQueryParameter("lang", ResourceConverter.getLanguageCode())
                .appendQueryParameter("device", "appli")
                .build().toString();
    }

    /**
     * バーチャル会場サイトの URL なら token パラメータを付ける。
     * token は MD5("&lt;id&gt;-&lt;loginid&gt;-MV")（id・loginid は URL のクエリ、なければ空文字）。
     * 既に token がある URL やそれ以外の URL はそのまま返す。
     */
    public static String addTokenWhenMicevirtual(String url) {
        if (!isMicevirtual(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        // An existing token is left as it is, so a URL passed through twice is not given a second
        // token.
        if (uri.getQueryParameter(QUERY_KEY_TOKEN) != null) {
            return url;
        }
        String id = uri.getQueryParameter(QUERY_KEY_ID);
        String loginId = uri.getQueryParameter(QUERY_KEY_LOGINID);
        // A missing id or loginid becomes an empty string; for example, id=12 with no loginid
        // hashes "12--MV".
        String token = getHashString((id != null ? id : "") + "-"
                + (loginId != null ? loginId : "") + "-MV", "MD5");
        // If MD5 is unavailable, the URL comes back unchanged.
        if (token == null) {
            return url;
        }
        return uri.buildUpon().appendQueryParameter(QUERY_KEY_TOKEN, token).build().toString();
    }

    /**
     * バーチャル会場サイトの URL で Q&amp;A の URL があれば qaurl パラメータとして付ける。
     */
    public static String addQaUrlWhenMicevirtual(String url, String qaUrl) {
        // A missing Q&A URL or a non-virtual URL is returned as given.
        if (qaUrl == null || qaUrl.isEmpty() || !isMicevirtual(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        // An existing qaurl is kept; a new one is encoded as a single parameter value.
        if (uri.getQueryParameter(QUERY_KEY_QAURL) != null) {
            return url;
        }
        return uri.buildUpon().appendQueryParameter(QUERY_KEY_QAURL, qaUrl).build().toString();
    }

    /**
     * OnePas 会員サイト用のパラメータ（onepas_members_site）を URL から取り除く。
     * 他のクエリは元のエンコードのまま残す。
     */
    public static String deletOnepasMembersSiteParameter(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        // The encoded query is used so that kept pairs are copied byte for byte; only names are
        // decoded for comparison, so "onepas%5Fmembers_site=1" is removed too.
        String query = uri.getEncodedQuery();
        if (query == null) {
            return url;
        }
        final String key = "onepas_members_site";
        List<String> kept = new ArrayList<>();
        for (String pair : query.split("&")) {
            // Empty pieces from "&&" or a trailing "&" are dropped.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without "=" is a bare name and is compared whole.
            String name = Uri.decode(eq >= 0 ? pair.substring(0, eq) : pair);
            if (!key.equals(name)) {
                kept.add(pair);
            }
        }
        // With nothing left, a null query removes the "?"; the path and fragment stay as they
        // were.
        return uri.buildUpon()
                .encodedQuery(kept.isEmpty() ? null : TextUtils.join("&", kept))
                .build().toString();
    }

    /**
     * Chrome で開く Intent。Chrome が入っていなければ null。
     */
    public static Intent createChromeIntent(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage restricts the Intent to Chrome, so resolveActivity returns null when Chrome
        // cannot handle it.
        intent.setPackage("com.android.chrome");
        // NEW_TASK lets the Intent start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }
}
