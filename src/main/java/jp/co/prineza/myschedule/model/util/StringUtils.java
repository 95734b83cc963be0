/*
 * Static helpers for strings, with no shared state. isEmpty is the null-or-empty test that the
 * other helpers reuse. The other methods attach one clickable span to the first match of a phrase,
 * join the non-empty items of a list with a separator and optional wrapping text, strip tag-like
 * runs from list items in place, join a post and a name, and count non-overlapping substring
 * matches.
 */
package jp.co.prineza.myschedule.model.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import java.util.List;

/**
 * 文字列操作のユーティリティ。
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * null または空文字なら true。
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * 全文のうち最初に現れる linkText の部分にクリック可能なスパンを付ける。
     *
     * @param linkText リンクにする部分の文字列
     * @param span     付けるスパン
     * @param fullText 全文
     * @return スパン付きの文字列(linkText が無ければスパン無し)
     */
    public static CharSequence setClickableToText(String linkText, ClickableSpan span, String fullText) {
        // A null full text gives an empty string instead of a SpannableString, so the caller still
        // gets a CharSequence it can display.
        if (fullText == null) {
            return "";
        }
        SpannableString text = new SpannableString(fullText);
        if (!isEmpty(linkText) && span != null) {
            // Only the first occurrence gets the span. For example, linkText "here" in "click here
            // or here" is spanned from index 6 to 10.
            int start = fullText.indexOf(linkText);
            if (start >= 0) {
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range outside the
                // link.
                text.setSpan(span, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * リストの要素を区切り文字でつなぎ、全体を pre と post で囲んだ文字列を返す
     * (例: ["a","b"], "','", "'", "'" → 'a','b')。null・空の要素は飛ばす。
     * つなぐ要素が無い場合は pre/post も付けない。
     *
     * @param sb null でなければその後ろに追加し、sb 全体を文字列にして返す
     */
    public static String buildSeparaterString(List<String> list, String sep, String pre, String post,
                                              StringBuilder sb) {
        return buildSeparaterSB(list, sep, pre, post, sb).toString();
    }

    /**
     * buildSeparaterString と同じ連結を StringBuilder に追加して返す。
     *
     * @param sb 追加先(null なら新しく作る)
     */
    public static StringBuilder buildSeparaterSB(List<String> list, String sep, String pre, String post,
                                                 StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        if (list == null) {
            return sb;
        }
        // first stays true until a non-empty item has been appended. It decides whether pre or sep
        // goes before an item, and whether post is written at all.
        boolean first = true;
        for (String s : list) {
            // Null and empty items are skipped without leaving a separator, so ["a", "", "b"] with
            // sep "," gives "a,b".
            if (isEmpty(s)) {
                continue;
            }
            if (first) {
                if (pre != null) {
                    sb.append(pre);
                }
                first = false;
            } else if (sep != null) {
                sb.append(sep);
            }
            sb.append(s);
        }
        // When no item was appended, neither pre nor post is added, so an all-empty list leaves sb
        // as it was.
        if (!first && post != null) {
            sb.append(post);
        }
        return sb;
    }

    /**
     * リストの各要素からHTMLタグを取り除く(リストそのものを書き換える)。
     *
     * @return 渡されたリスト
     */
    public static List<String> toPlainTextList(List<String> list) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            if (s != null) {
                // The pattern removes each run from '<' to the next '>'. A '<' with no closing '>'
                // stays, so "a<b>c<d" becomes "ac<d".
                list.set(i, s.replaceAll("<[^>]*>", ""));
            }
        }
        return list;
    }

    /**
     * 役職と名前をつなぐ。役職があれば「役職）名前」、無ければ名前だけ。
     */
    public static String catStringsWithRightParenthesis(String post, String name) {
        String n = name == null ? "" : name;
        if (isEmpty(post)) {
            return n;
        }
        // The two parts are joined with a full-width right parenthesis. A post with a null name
        // still gets it, for example "Chair" gives "Chair）".
        return post + "）" + n;
    }

    /**
     * 文字列に含まれる部分文字列の数(重ならない数え方)。
     */
    public static int charCount(String s, String sub) {
        if (isEmpty(s) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        while ((idx = s.indexOf(sub, idx)) != -1) {
            count++;
            // Moving past the whole match keeps matches from overlapping, so "aa" in "aaaa" counts
            // 2, not 3.
            idx += sub.length();
        }
        return count;
    }
}
