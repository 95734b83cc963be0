/*
 * Builds a back-camera source feeding a detector limited to QR codes, and ties the camera to the
 * Activity lifecycle. onResume starts the preview, onPause stops it and onDestroy releases the
 * preview, camera and detector. Detections arrive on the detector's thread, and the first item is
 * forwarded to onDetectBarcode through runOnUiThread. Nothing here deduplicates, so each detection
 * that reaches the processor reaches the subclass. Subclasses supply the layout, view setup and
 * barcode handling.
 */
package jp.co.prineza.myschedule.model;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSourcePreview;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import jp.co.prineza.isoukai31.R;

/**
 * カメラでQRコードを読み取る画面の基底クラス.
 * レイアウト(getLayoutResource)の id "preview"(CameraSourcePreview)にカメラ映像を出し、
 * 検出したバーコードを onDetectBarcode にメインスレッドで渡す。カメラ権限は呼び出し側で取得済みであること。
 */
public abstract class QRCodeReaderActivity extends ContainerBaseActivity {

    /** バーコード検出器 */
    private BarcodeDetector mDetector;
    /** カメラ */
    private CameraSource mCameraSource;
    /** カメラ映像 */
    private CameraSourcePreview mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        setStatusBarBackground(ContextCompat.getColor(this, R.color.containerTheme));
        // setViews runs after setContentView and before the preview view is looked up, so
        // subclasses can configure the layout first.
        setViews();

        mPreview = findViewById(R.id.preview);
        mDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        mDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // 検出スレッドから呼ばれる
                SparseArray<Barcode> items = detections.getDetectedItems();
                // Frames with nothing detected are dropped, so onDetectBarcode only ever receives
                // a barcode.
                if (items == null || items.size() == 0) {
                    return;
                }
                // When several codes are in view, only the first in the array is passed on.
                final Barcode barcode = items.valueAt(0);
                runOnUiThread(() -> onDetectBarcode(barcode));
            }
        });
        // The preview size and frame rate are requests; the camera source picks the closest
        // supported values.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), mDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts in onResume so it restarts after every onPause stop.
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When a preview view exists, its release is relied on to free the camera; the source is
        // released directly only when there is no preview view.
        if (mPreview != null) {
            mPreview.release();
        } else if (mCameraSource != null) {
            mCameraSource.release();
        }
        mCameraSource = null;
        if (mDetector != null) {
            mDetector.release();
            mDetector = null;
        }
    }

    /**
     * カメラ権限があればプレビュー(と検出)を開始する.
     */
    private void startCamera() {
        if (mPreview == null || mCameraSource == null) {
            return;
        }
        // Without the permission nothing starts and none is requested here; a later onResume tries
        // again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mPreview.start(mCameraSource);
        } catch (IOException | RuntimeException e) {
            // カメラを開けない場合はプレビューなし
            mPreview.release();
            // Clearing the source makes later onResume calls return early, so the screen stays
            // without a preview until it is recreated.
            mCameraSource = null;
        }
    }

    /**
     * 各ビューに対する設定を行う(setContentView の後に呼ばれる).
     */
    protected abstract void setViews();

    /**
     * 検出したバーコードを処理する(メインスレッド).
     *
     * @param barcode 検出したバーコード
     */
    public abstract void onDetectBarcode(Barcode barcode);

    /**
     * レイアウトリソースIDを返す.
     *
     * @return レイアウトリソースID
     */
    protected abstract int getLayoutResource();
}
