/*
 * Color and image helpers for screens. Society colors come from a comma-separated setting read
 * through SysGakkaiSettei; getBarColor parses one entry, setTitleBarColor applies it to a bar, and
 * createBarColorDrawable paints it onto a drawable. The other helpers are independent: they decode
 * event images to the screen density, draw unread badges, format color resources as hex strings
 * and render QR codes. Each falls back to a default color, a 1px image or null instead of throwing
 * on missing input.
 */
package jp.co.prineza.myschedule.resource.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.model.util.EventUtils;

/**
 * 画面の色・画像まわりのユーティリティ（学会カラー、バッジ画像、QR コード画像など）。
 * 学会カラーは sys_gakkai_settei.bar_colors（カンマ区切りの色。"#RRGGBB"、"RRGGBB"、色名）。
 */
public class ResourceUtils {

    /** 学会カラーの番号：タイトルバー */
    public static final int BAR_COLOR_TITLE = 0;

    private ResourceUtils() {
    }

    /**
     * 端末がダークテーマ（夜間モード）か。
     */
    public static boolean isDarkTheme(Context context) {
        if (context == null) {
            return false;
        }
        // Masking keeps only the night bits, so an undefined or "no" night mode counts as light.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 学会カラーの idx 番目（0 始まり）の色。設定がない・解釈できなければ defColor。
     */
    public static int getBarColor(Context context, int idx, int defColor) {
        if (context == null || idx < 0) {
            return defColor;
        }
        String[] colors = SysGakkaiSettei.getBarColors(context);
        // An index past the list falls back: with the setting "#112233,445566", idx 2 returns
        // defColor.
        if (colors == null || idx >= colors.length) {
            return defColor;
        }
        return parseColor(colors[idx], defColor);
    }

    private static int parseColor(String value, int defColor) {
        if (value == null) {
            return defColor;
        }
        String s = value.trim();
        if (s.isEmpty()) {
            return defColor;
        }
        // Bare 6- or 8-digit hex gets a '#': "445566" becomes "#445566". Color names pass through
        // unchanged. Other strings, such as "abc", fail in parseColor and yield defColor.
        if (!s.startsWith("#") && s.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            s = "#" + s;
        }
        try {
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            return defColor;
        }
    }

    /**
     * タイトルバー（ヘッダー・フッター）の背景を学会カラーにする。ダークテーマでは既定色。
     */
    public static void setTitleBarColor(Activity activity, View bar) {
        if (activity == null || bar == null) {
            return;
        }
        int def = ContextCompat.getColor(activity, R.color.titleBarBackground);
        // In dark theme the society color is ignored entirely, and the resource default is used.
        int color = isDarkTheme(activity) ? def : getBarColor(activity, BAR_COLOR_TITLE, def);
        bar.setBackgroundColor(color);
    }

    /**
     * drawableRes を学会カラー（idx 番目）で塗った Drawable を作る（元の Drawable は変更しない）。
     */
    public static Drawable createBarColorDrawable(Context context, int drawableRes, int idx, int defColor) {
        int color = getBarColor(context, idx, defColor);
        Drawable d = ContextCompat.getDrawable(context, drawableRes);
        if (d == null) {
            // A missing drawable resource becomes a plain rectangle of the chosen color.
            return new ColorDrawable(color);
        }
        // mutate() keeps the color change from reaching other drawables that share this resource's
        // state.
        d = d.mutate();
        if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setColor(color);
        } else if (d instanceof ColorDrawable) {
            ((ColorDrawable) d).setColor(color);
        } else {
            // Types without a color setter are tinted instead.
            d.setTint(color);
        }
        return d;
    }

    /**
     * イベントの画像フォルダ（res/img）の画像を、端末の解像度に合わせて縮小した Drawable にする。
     * 画像は Web 用の高解像度（xxhdpi 相当）として扱う。ファイルがなければ透明な 1px の画像。
     */
    public static BitmapDrawable getToReduceDrawableFromImgDir(Activity activity, String fileName) {
        // Same event res/img directory used for the status icons in KaisaiStatus.
        File file = new File(new File(activity.getFilesDir(),
                EventUtils.getEventCode(activity) + "/res/img"), fileName);
        Bitmap bitmap = null;
        if (file.isFile()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDensity = DisplayMetrics.DENSITY_XXHIGH;
            opts.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi;
            // The file is treated as 480 dpi. On a 320 dpi screen it is decoded at two thirds of
            // its size; on denser screens decoding does not scale it.
            opts.inScaled = opts.inTargetDensity < opts.inDensity;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        }
        if (bitmap == null) {
            // A missing or undecodable file gives a 1×1 transparent bitmap, so callers never get
            // null.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // Bounds are set to the intrinsic size, so the drawable can be placed without measuring.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * 未読件数バッジの画像（背景 drawableRes の中央に件数。100 以上は "99+"）。
     */
    public static Bitmap createBadgeBitmap(Context context, int count, int drawableRes) {
        Drawable bg = ContextCompat.getDrawable(context, drawableRes);
        if (bg == null) {
            // Null when the background resource cannot be loaded.
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // 20 dp fallback used when the background reports no positive intrinsic size.
        int minSize = Math.round(20 * density);
        int height = bg.getIntrinsicHeight() > 0 ? bg.getIntrinsicHeight() : minSize;
        // Negative counts show "0", and counts above 99 show "99+".
        String text = (count > 99) ? "99+" : Integer.toString(Math.max(count, 0));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height * 0.6f);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        int width = bg.getIntrinsicWidth() > 0 ? bg.getIntrinsicWidth() : minSize;
        // The badge widens to fit the text plus half the height as padding: height 40 and text
        // width 50 give at least 70.
        width = Math.max(width, bounds.width() + Math.round(height * 0.5f));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bg.setBounds(0, 0, width, height);
        bg.draw(canvas);
        // exactCenterY is negative for glyphs above the baseline, so subtracting it centers the
        // text's box vertically.
        float y = height / 2f - bounds.exactCenterY();
        canvas.drawText(text, width / 2f, y, paint);
        return bitmap;
    }

    /**
     * 色リソースを CSS 用の文字列にする。
     *
     * @param includeAlpha true: "AARRGGBB"、false: "RRGGBB"
     * @param includeHash  true: 先頭に "#"
     */
    public static String getColorString(Context context, int colorRes, boolean includeAlpha,
                                        boolean includeHash) {
        int color = ContextCompat.getColor(context, colorRes);
        // With alpha, opaque red prints as "FFFF0000". Masking the alpha first makes the six-digit
        // form "FF0000".
        String s = includeAlpha
                ? String.format(Locale.US, "%08X", color)
                : String.format(Locale.US, "%06X", color & 0xFFFFFF);
        return includeHash ? "#" + s : s;
    }

    /**
     * 文字列の QR コード画像（size×size px、黒と白）。作れなければ null。
     */
    public static Bitmap createQRCodeBitmap(String contents, int size) {
        // Empty contents or a non-positive size return null without calling the encoder.
        if (contents == null || contents.isEmpty() || size <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 lets non-ASCII text encode, and a one-module quiet zone keeps the margin small.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // The bitmap uses the matrix's own dimensions rather than size.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Rows are filled into one array and written to the bitmap in a single call.
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
