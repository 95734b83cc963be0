package jp.co.prineza.myschedule.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

/**
 * 実行時パーミッション（カメラ、カレンダー）の確認と要求。
 */
public class PermissionUtils {

    /** カレンダーの読み書きに必要なパーミッション */
    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    private PermissionUtils() {
    }

    /** カメラの使用が許可されているか */
    public static boolean checkCamera(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** カメラの使用許可を求める（RequestPermission のランチャー） */
    public static void launchCamera(ActivityResultLauncher<String> launcher) {
        if (launcher != null) {
            launcher.launch(Manifest.permission.CAMERA);
        }
    }

    /** カレンダーの読み書きが許可されているか */
    public static boolean checkCalendar(Context context) {
        for (String permission : CALENDAR_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** カレンダーの読み書き許可を求める（RequestMultiplePermissions のランチャー） */
    public static void launchCalendar(ActivityResultLauncher<String[]> launcher) {
        if (launcher != null) {
            launcher.launch(CALENDAR_PERMISSIONS.clone());
        }
    }
}
