/*
 * Static helpers for screen display. They color the status bar, with icon contrast chosen from the
 * color's luminance, and show toasts and snackbars. Each returns without effect when given a null
 * activity or context.
 */
package jp.co.prineza.myschedule.view.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.snackbar.Snackbar;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.util.ResourceConverter;

/**
 * 画面表示まわりの共通処理 (ステータスバーの色、トースト、スナックバー)。
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * ステータスバーの背景色を設定する。
     * @param activity 対象画面
     * @param color 色 (ARGB)
     */
    public static void setStatusBarBackgroundByColor(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // The translucent flag must be cleared, and the system-bar background flag set, for the
        // status bar color to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * ステータスバーの背景色を設定し、アイコンの色を背景に合わせる
     * (明るい背景なら暗いアイコン、暗い背景なら白いアイコン)。
     * @param activity 対象画面
     * @param color 色 (ARGB)
     */
    @SuppressWarnings("deprecation")
    public static void setStatusBarBackground(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        setStatusBarBackgroundByColor(activity, color);
        View decor = activity.getWindow().getDecorView();
        // Read-modify-write keeps the other system UI visibility flags intact.
        int flags = decor.getSystemUiVisibility();
        // A fully transparent color counts as dark and gets white icons. White has luminance 1.0
        // and gets dark icons; #336699 is about 0.13 and gets white icons.
        boolean light = Color.alpha(color) != 0 && ColorUtils.calculateLuminance(color) > 0.5;
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * トーストを表示する。
     * @param context コンテキスト
     * @param resId 文字列リソース
     * @param duration Toast.LENGTH_SHORT / LENGTH_LONG
     */
    public static void showCustomToast(Context context, int resId, int duration) {
        if (context == null) {
            return;
        }
        // resId is used as given; showRegDelCustomToast converts its ID through ResourceConverter
        // before calling this.
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * マイリストへの登録・削除を知らせるトーストを表示する。
     * @param activity 画面
     * @param registered 登録したなら true、削除したなら false
     */
    public static void showRegDelCustomToast(Activity activity, boolean registered) {
        int resId = registered ? R.string.ja_registeredmylist : R.string.ja_unRegisteredmylist;
        showCustomToast(activity, ResourceConverter.convertId(resId), Toast.LENGTH_SHORT);
    }

    /**
     * 画面下部にスナックバーを表示する。
     * @param activity 画面
     * @param text 表示文字列
     * @param duration Snackbar.LENGTH_SHORT など
     * @param anchorView この View の上に表示する (null なら画面下端)
     */
    public static void showSnackbar(Activity activity, CharSequence text, int duration, View anchorView) {
        if (activity == null) {
            return;
        }
        // The snackbar attaches to the content root; if that view is absent, nothing is shown.
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(root, text, duration);
        if (anchorView != null) {
            // With an anchor, the snackbar sits above that view instead of at the bottom edge.
            snackbar.setAnchorView(anchorView);
        }
        snackbar.show();
    }
}
