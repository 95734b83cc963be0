/*
 * Adapts the shared QR reader activity for onepas. It sets the header title and overlays a frame
 * image on the camera preview once the preview's size is known. It hands the first non-empty
 * decoded value to OnePasQRReadResultActivity and then closes itself. The frame's width is derived
 * from the preview's dimensions in getSuitableViewWidth.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSourcePreview;
import com.google.android.gms.vision.barcode.Barcode;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.QRCodeReaderActivity;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * QRコードを読み取るアクティビティ.
 */
public class OnePasQRCodeReaderActivity extends QRCodeReaderActivity {
    private CameraSourcePreview mPreview2;

    /**
     * アクティビティを表示するための Intent を生成して返す.
     *
     * @param context Context
     * @return Intent
     */
    public static Intent createOnePasIntent(Context context) {
        // Carries no extras. All setup happens in the inherited flow through setViews.
        return new Intent(context, OnePasQRCodeReaderActivity.class);
    }

    /**
     * 各ビューに対する設定を行う.
     */
    @Override
    protected void setViews() {
        // タイトル文字列の設定
        TextView tv = findViewById(R.id.headertitle);
        // The title is set only when the layout has a headertitle view.
        if (tv  != null) tv.setText(getText(R.string.op_QRScanner));

        // CameraSourcePreview のレイアウトが決まったとき、その大きさに合わせて枠を追加するための設定
        final CameraSourcePreview preview = findViewById(R.id.preview);
        if (preview != null) {
            preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // タイミングをずらして枠を追加する
                    ((MyScheduleApplication)getApplication()).mainHandler.postDelayed(() -> {
                        // The width and height come from the new layout bounds.
                        addFrameImageView(right - left, bottom - top);
                    }, 300L);
                    // The listener removes itself, so the frame is added only once even if the
                    // preview lays out again.
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * QRコード読み取り領域を示す枠画像を preview に追加する.
     *
     * @param previewWidth     　preview のwidth
     * @param previewHeight  preview のheight
     */
    private void  addFrameImageView(double previewWidth, double previewHeight) {
        // 枠画像の ImageView を preview と重ねるように配置して、枠を表示させる。
        ImageView frameView = new ImageView(this);
        frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frameView.setImageResource(R.drawable.qrframe);
        double previewSuitableWidth = getSuitableViewWidth(previewWidth, previewHeight);
        // The computed width is truncated to int, the height fills the parent, and the frame is
        // centered. FIT_CENTER keeps the frame image's aspect ratio inside that box.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)previewSuitableWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        frameView.setLayoutParams(params);
        ((FrameLayout) findViewById(R.id.previewLayout)).addView(frameView);
    }

    /**
     * preview の縦横比に合わせて枠ビューの幅を計算する。左右に 20dp ずつ余白をとる。
     *
     * @param previewWidth preview のwidth
     * @param previewHeight preview のheight
     * @return 枠ビューの幅
     */
    private double getSuitableViewWidth(double previewWidth, double previewHeight) {
        // Worked example: for a 1080x1440 preview, h/w is about 1.333, which is above 1.33, so the
        // width stays 1080. For 1080x1200, h/w is about 1.11, so the width becomes 1200*3/4 = 900.
        // In both cases the two side paddings are then subtracted.
        double suitableViewWidth = previewWidth;
        double WORKSPACE_RATIO = 1.33; // 高さと幅の比 (h/w) のしきい値
        double PADDING = Common.getPixelFromDip(this, 20); // 片側の余白

        // 高さが幅の 4/3 倍以下なら、高さの 3/4 を幅とする
        if (previewHeight / previewWidth <= WORKSPACE_RATIO) {
            suitableViewWidth = previewHeight * 3.0 / 4.0;
        }
        // The 20 dp padding is converted to pixels and taken off once for each side.
        suitableViewWidth -= 2.0 * PADDING;
        return suitableViewWidth;
    }

    /**
     *  コードが新しく検知されたため、画面遷移.
     *
     * @param barcode 新しく検知されたバーコード
     */
    @Override
    public void onDetectBarcode(final Barcode barcode) {
        // Detections that arrive after the activity is finishing or destroyed are ignored, so a
        // burst of callbacks cannot start the result screen more than once.
        if (barcode == null || isDestroyed() || isFinishing()) return;
        String qrId = barcode.rawValue; // 読み取った文字列

        // An empty or null value is ignored and scanning continues.
        if (!StringUtils.isEmpty(qrId)) {
            // OnePasQRReadResultActivity で qrIdを処理する
            Intent intent = OnePasQRReadResultActivity.createIntent(this, qrId);
            // If createIntent returns null, nothing is started, but the reader still finishes.
            if (intent != null) startActivity(intent);
            // このActivity は閉じる
            finish();
        }
    }

    /**
     * このアクティビティのレイアウトリソースＩＤを返す.
     *
     * @return レイアウトリソースＩＤ
     */
    @Override
    protected int getLayoutResource() { return R.layout.onepas_qrcode_reader_view; }
}
