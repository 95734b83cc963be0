package com.google.android.gms.samples.vision.face.multitracker.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Stand-in for the camera preview view of the Play services vision samples (CameraSourcePreview),
 * which no registry serves. A plain SurfaceView: start() hands its surface to the CameraSource
 * once the surface exists, stop()/release() stop and free the camera. The camera itself is a
 * device, so nothing here draws or scales the preview beyond what the SurfaceView does.
 */
public class CameraSourcePreview extends SurfaceView implements SurfaceHolder.Callback {

    private CameraSource mCameraSource;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Starts the camera preview on this view's surface (at once, or as soon as the surface exists).
     *
     * @param cameraSource the camera source; null stops the current one
     * @throws IOException the camera could not be opened
     */
    public void start(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
        }
        mCameraSource = cameraSource;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    /** Stops the camera preview (the camera source can be started again). */
    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /** Stops and frees the camera source. */
    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
        mStartRequested = false;
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable && mCameraSource != null) {
            mCameraSource.start(getHolder());
            mStartRequested = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException | SecurityException e) {
            // the camera could not be opened: the preview stays empty
            mStartRequested = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceAvailable = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }
}
