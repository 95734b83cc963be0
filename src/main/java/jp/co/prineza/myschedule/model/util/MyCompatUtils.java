/*
 * Wraps Android APIs that changed across SDK levels behind one call each: WebView darkening,
 * tinting a Drawable, and hiding system bars for full-screen viewing. Each method checks
 * Build.VERSION.SDK_INT and uses the newer API when it exists, otherwise the deprecated one, which
 * is why deprecation warnings are suppressed. A null WebView, Drawable or Activity makes the
 * method return without doing anything.
 */
package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.prineza.myschedule.resource.util.ResourceUtils;

/**
 * OS のバージョンで API が異なる処理（WebView のダーク表示、色フィルター、全画面表示）をまとめる。
 */
public class MyCompatUtils {

    private MyCompatUtils() {
    }

    /**
     * WebView の縦スクロールバーをコンテンツに重ねて表示する。
     */
    public static void setWebViewVerticalScrollbarOverlay(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * イベントのコンテンツを表示する WebView：端末がダークテーマならページを暗く表示する。
     */
    public static void setWebviewForceDark(WebView webView, Context context) {
        // The theme is read once here; the WebView keeps this setting until the method is called
        // again.
        setDarkening(webView, ResourceUtils.isDarkTheme(context));
    }

    /**
     * コンテナ（会員機能）画面の WebView：ページが学会カラーで色を決めているので、暗くしない。
     */
    public static void setContainerWebviewForceDark(WebView webView, Context context) {
        // The context is not used; darkening is always switched off for this WebView.
        setDarkening(webView, false);
    }

    @SuppressWarnings("deprecation")
    private static void setDarkening(WebView webView, boolean dark) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        // Below API 29 neither setting exists, so nothing changes and pages render as served.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(dark);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // FORCE_DARK_OFF is set explicitly when dark is false, so a WebView that was darkened
            // earlier goes back to normal.
            settings.setForceDark(dark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
    }

    /**
     * Drawable に色を重ねる（SRC_ATOP）。
     */
    @SuppressWarnings("deprecation")
    public static void setColorFilter(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        // BlendModeColorFilter exists from API 29. SRC_ATOP paints the color only over the
        // drawable's non-transparent pixels, so the icon keeps its shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_ATOP));
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * ポスター閲覧用の全画面表示（ステータスバー・ナビゲーションバーを隠し、スワイプで一時表示）。
     */
    @SuppressWarnings("deprecation")
    public static void setFullScreenForPoster(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // From API 30 the insets controller replaces system UI flags; if the window has no
        // controller yet, nothing is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe brings the bars back only temporarily, and they hide again on their own.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // The LAYOUT_* flags lay content out as if the bars were already hidden, so it does
            // not jump when they reappear; IMMERSIVE_STICKY gives the same temporary swipe
            // behaviour as the newer path.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /**
     * ステータスバーの表示を切り替える。
     *
     * @param isFullScreen true: 隠す（全画面）、false: 表示する
     */
    @SuppressWarnings("deprecation")
    public static void toggleStatusBarVisibility(Activity activity, boolean isFullScreen) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // Only the status bar is toggled here; the navigation bar is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                if (isFullScreen) {
                    controller.hide(WindowInsets.Type.statusBars());
                } else {
                    controller.show(WindowInsets.Type.statusBars());
                }
            }
        } else if (isFullScreen) {
            // Older versions use the window flag instead of decor-view flags, so clearing it does
            // not reset the flags set by setFullScreenForPoster.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
