package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;

/**
 * ResourceConverter
 * Display language of the app (1 Japanese, 2 English) and the switch from Japanese resources,
 * files and terms to their English twins.
 */
public class ResourceConverter {

    public static final int LANGUAGE_JA = 1;
    public static final int LANGUAGE_EN = 2;

    /** Current language: 1 Japanese (default), 2 English. */
    public static int LANGUAGE_MODE = LANGUAGE_JA;

    private static final String PREFS_NAME = "resource_converter";
    private static final String KEY_LANGUAGE_MODE = "language_mode";

    /** ja resource id → en resource id, built once from the names in R. */
    private static Map<Integer, Integer> sEnglishIds = null;

    private ResourceConverter() {
    }

    public static boolean isJa() {
        return LANGUAGE_MODE != LANGUAGE_EN;
    }

    /** "ja" or "en", as sent to servers. */
    public static String getLanguageCode() {
        return isJa() ? "ja" : "en";
    }

    /**
     * Returns the English twin of a Japanese resource id when the language is English, else the
     * id itself. Twins are found by name: ja_x → en_x, x_ja → x_en, and for a name without a
     * language part x → en_x or x_en. An id without a twin is returned unchanged.
     */
    public static int convertId(int resId) {
        if (isJa()) {
            return resId;
        }
        Integer enId = getEnglishIds().get(resId);
        return enId != null ? enId : resId;
    }

    private static synchronized Map<Integer, Integer> getEnglishIds() {
        if (sEnglishIds == null) {
            Map<Integer, Integer> ids = new HashMap<>();
            for (Class<?> type : R.class.getClasses()) {
                Map<String, Integer> byName = new HashMap<>();
                for (Field field : type.getFields()) {
                    if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    try {
                        byName.put(field.getName(), field.getInt(null));
                    } catch (IllegalAccessException e) {
                        // 読めないフィールドは対象外
                    }
                }
                for (Map.Entry<String, Integer> entry : byName.entrySet()) {
                    Integer enId = findEnglishTwin(entry.getKey(), byName);
                    if (enId != null) {
                        ids.put(entry.getValue(), enId);
                    }
                }
            }
            sEnglishIds = ids;
        }
        return sEnglishIds;
    }

    private static Integer findEnglishTwin(String name, Map<String, Integer> byName) {
        if (name.startsWith("ja_")) {
            return byName.get("en_" + name.substring(3));
        }
        if (name.endsWith("_ja")) {
            return byName.get(name.substring(0, name.length() - 3) + "_en");
        }
        if (name.startsWith("en_") || name.endsWith("_en")) {
            return null;
        }
        Integer enId = byName.get("en_" + name);
        return enId != null ? enId : byName.get(name + "_en");
    }

    /** "x_ja.html" → "x_en.html" (any "_ja." name) when the language is English. */
    public static String convertFile(String fileName) {
        if (isJa() || fileName == null) {
            return fileName;
        }
        int pos = fileName.lastIndexOf("_ja.");
        if (pos < 0) {
            return fileName;
        }
        return fileName.substring(0, pos) + "_en." + fileName.substring(pos + 4);
    }

    /**
     * The event's own word for a term (sys_gakkai_settei), or the app's string when the event has
     * none. termNo: 1 field, 2 related information, 3 type, 9 digital poster.
     */
    public static String convertString(Context context, int termNo, int resId) {
        int col;
        switch (termNo) {
            case 1:
                col = SysGakkaiSettei.COL_FIELD_S;
                break;
            case 2:
                col = SysGakkaiSettei.COL_RELATED_INFORMATION_S;
                break;
            case 3:
                col = SysGakkaiSettei.COL_TYPE_S;
                break;
            case 9:
                col = SysGakkaiSettei.COL_DIGITAL_POSTER_S;
                break;
            default:
                col = -1;
                break;
        }
        String term = col < 0 ? null : SysGakkaiSettei.getString(context, col);
        if (termNo == 3 && term != null) {
            // type is "<type label>,<tab label>"; the first one names the type
            term = term.split(",", -1)[0];
        }
        if (StringUtils.isEmpty(term)) {
            return context.getString(convertId(resId));
        }
        return term;
    }

    /** Plural of an English word ("speaker" → "speakers"); Japanese text is returned unchanged. */
    public static String convertPluralText(Context context, String text) {
        if (isJa() || StringUtils.isEmpty(text)) {
            return text;
        }
        String lower = text.toLowerCase(Locale.US);
        if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh")) {
            return text + "es";
        }
        if (lower.endsWith("y") && lower.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
            return text.substring(0, text.length() - 1) + "ies";
        }
        return text + "s";
    }

    /** Names of the 10 day-table icons (sys_gakkai_settei.nittei_icon1..10), "" when not set. */
    public static String[] getNitteihyoStrings(SQLiteDatabase db, Resources resources) {
        String[] names = SysGakkaiSettei.getNitteiIconNames(db);
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                names[i] = "";
            }
        }
        return names;
    }

    /**
     * Switches between Japanese and English and saves the choice. The caller rebuilds its screens
     * (HomeFragment restarts MainActivity in a cleared task).
     */
    public static void toggleLanguage(Activity activity) {
        LANGUAGE_MODE = isJa() ? LANGUAGE_EN : LANGUAGE_JA;
        if (activity != null) {
            getPreferences(activity).edit().putInt(KEY_LANGUAGE_MODE, LANGUAGE_MODE).apply();
        }
    }

    /** Loads the saved language (Japanese when none is saved). */
    public static void setLanguageFromPreferences(Context context) {
        if (context == null) {
            return;
        }
        int mode = getPreferences(context).getInt(KEY_LANGUAGE_MODE, LANGUAGE_JA);
        LANGUAGE_MODE = (mode == LANGUAGE_EN) ? LANGUAGE_EN : LANGUAGE_JA;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
