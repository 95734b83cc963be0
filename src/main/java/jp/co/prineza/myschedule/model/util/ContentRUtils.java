/*
 * Static helpers for Uri paths: indexOfSegment finds the last segment equal to a name, and suburi
 * rebuilds the Uri with the path cut after a given segment.
 */
package jp.co.prineza.myschedule.model.util;

import android.net.Uri;

import java.util.List;

/**
 * Uri のパスの操作。
 */
public final class ContentRUtils {

    private ContentRUtils() {
    }

    /**
     * パスの区切り(セグメント)のうち、segment と一致する最後のものの位置。
     *
     * @return 0 始まりの位置。無ければ -1
     */
    public static int indexOfSegment(Uri uri, String segment) {
        if (uri == null || segment == null) {
            return -1;
        }
        // For the path /a/b/a and segment "a" this gives 2.
        return uri.getPathSegments().lastIndexOf(segment);
    }

    /**
     * パスを lastIndex 番目のセグメントまでにした Uri(クエリ・フラグメントは除く)。
     * lastIndex が -1 ならパス無し。
     *
     * @return 範囲外なら null
     */
    public static Uri suburi(Uri uri, int lastIndex) {
        if (uri == null) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        // -1 is allowed and means no path at all.
        if (lastIndex < -1 || lastIndex >= segments.size()) {
            return null;
        }
        Uri.Builder builder = uri.buildUpon().encodedPath("").clearQuery().fragment(null);
        for (int i = 0; i <= lastIndex; i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }
}
