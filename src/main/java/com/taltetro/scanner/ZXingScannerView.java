/*
 * A SurfaceView shows the preview and a ViewFinderView is drawn over it. One pair of ratios sizes
 * both the drawn rectangle and the centred crop of each camera frame. Decoding is one-shot:
 * startCamera only opens and previews, resumeCameraPreview arms a single frame callback, and each
 * unreadable frame re-arms it. A successful read clears the handler and posts the result to the
 * main thread, so nothing more is decoded until resumeCameraPreview is called again. stopCamera
 * releases the camera.
 */
package com.taltetro.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taltetro.utils.DLog;

/**
 * Shows the camera preview with a framing rectangle and decodes the preview frames (NV21) inside
 * that rectangle. The first code read goes to the result handler on the main thread; call
 * resumeCameraPreview to read the next one.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView mPreview;
    private final ViewFinderView mViewFinderView;
    private final MultiFormatReader mMultiFormatReader = new MultiFormatReader();
    /**
     * onPreviewFrame may run off the main thread; results are posted through this handler to the
     * main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Camera mCamera;
    private ResultHandler mResultHandler;
    /**
     * 1 means the whole preview frame and the whole view.
     */
    private float mWidthRatio = 1f;
    private float mHeightRatio = 1f;

    public ZXingScannerView(Context context) {
        super(context);
        mPreview = new SurfaceView(context);
        // This view gets surfaceCreated, which starts the preview once the surface exists.
        mPreview.getHolder().addCallback(this);
        mViewFinderView = new ViewFinderView(context);
        addView(mPreview);
        // Added after the preview so the frame is drawn on top of it.
        addView(mViewFinderView);
    }

    /**
     * The share of the view's width and height that the framing rectangle takes.
     */
    public void setDisplayRatio(float widthRatio, float heightRatio) {
        mWidthRatio = widthRatio;
        mHeightRatio = heightRatio;
        // Recomputes the rectangle at once; before layout the size is 0, and onSizeChanged
        // recomputes it later.
        mViewFinderView.setupViewFinder();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        try {
            if (mCamera == null) {
                // Camera.open() opens the first back-facing camera and returns null when there is
                // none; the following call then throws into the catch.
                mCamera = Camera.open();
            }
            // If the surface is not ready yet, surfaceCreated repeats these two calls.
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            DLog.e("ZXingScannerView", "camera not available: " + e.getMessage());
            // After a failure the camera stays null, so the other methods do nothing.
            mCamera = null;
        }
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        if (mCamera != null) {
            // Delivers only the next preview frame to onPreviewFrame.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    public void stopCameraPreview() {
        if (mCamera != null) {
            // Clears a pending frame callback before stopping the preview.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public void stopCamera() {
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A null handler means a result was already delivered; frames are ignored until
        // resumeCameraPreview.
        if (mResultHandler == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = (int) (size.width * mWidthRatio);
        // A 1280×720 preview with ratios 0.6 and 0.6 gives a 768×432 crop.
        int height = (int) (size.height * mHeightRatio);
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    (size.width - width) / 2, (size.height - height) / 2, width, height, false);
            result = mMultiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // nothing readable in this frame
        } finally {
            // Clears reader state after every attempt, successful or not.
            mMultiFormatReader.reset();
        }
        if (result == null) {
            // Re-arms for the next frame, which keeps scanning until a code is read.
            camera.setOneShotPreviewCallback(this);
            return;
        }
        final Result rawResult = result;
        final ResultHandler handler = mResultHandler;
        // Cleared before posting so any frame arriving meanwhile is dropped by the check above.
        mResultHandler = null;
        mMainHandler.post(() -> handler.handleResult(rawResult));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers a surface that appears after startCamera already opened the camera.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                DLog.e("ZXingScannerView", "preview failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Darkens the preview outside the framing rectangle and outlines it.
     */
    private class ViewFinderView extends View implements IViewFinder {
        private final Paint mMaskPaint = new Paint();
        private final Paint mBorderPaint = new Paint();
        private Rect mFramingRect;

        ViewFinderView(Context context) {
            super(context);
            // Black at alpha 96 of 255, so the preview stays visible outside the frame.
            mMaskPaint.setColor(Color.argb(96, 0, 0, 0));
            mBorderPaint.setColor(Color.GREEN);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(4);
        }

        @Override
        public void setupViewFinder() {
            int width = (int) (getWidth() * mWidthRatio);
            int height = (int) (getHeight() * mHeightRatio);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            // Centred: a 1080×1920 view at 0.6 gives 648×1152 starting at (216, 384).
            mFramingRect = new Rect(left, top, left + width, top + height);
            invalidate();
        }

        @Override
        public Rect getFramingRect() {
            return mFramingRect;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            setupViewFinder();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect frame = mFramingRect;
            if (frame == null) {
                return;
            }
            // Four bands, top, left, right and bottom, cover everything outside the frame without
            // overlapping it.
            canvas.drawRect(0, 0, getWidth(), frame.top, mMaskPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, mMaskPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mMaskPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mMaskPaint);
            canvas.drawRect(frame, mBorderPaint);
        }
    }
}
