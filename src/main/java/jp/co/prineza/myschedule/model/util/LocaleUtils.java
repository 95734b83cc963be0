/*
 * Returns the language part of the default locale, such as "ja" for ja_JP.
 */
package jp.co.prineza.myschedule.model.util;

import java.util.Locale;

/**
 * 端末の言語設定。
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * 端末の言語コード("ja", "en" など)。
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
