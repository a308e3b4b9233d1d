// Stands in for cn.bingoogolapple.qrcode's QRCodeView (the served version has an older API): the
// camera is a device, so the "camera" is the image file named by the setting qrcode.image; a spot
// decodes it and hands the text to the delegate on the main thread.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected Delegate mDelegate;
    private Bitmap mFrame;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Opens the camera: loads the image named by qrcode.image, or reports an open error.
     */
    public void startCamera() {
        String path = System.getProperty("qrcode.image");
        mFrame = path == null ? null : BitmapFactory.decodeFile(path);
        if (mFrame == null && mDelegate != null) {
            mDelegate.onScanQRCodeOpenCameraError();
        }
    }

    public void stopCamera() {
        mFrame = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Scans the current frame once; the text is null when it holds no code.
     */
    public void startSpotAndShowRect() {
        if (mFrame == null) {
            return;
        }
        String result = processBitmapData(mFrame);
        mHandler.post(() -> {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeSuccess(result);
            }
        });
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    protected abstract String processBitmapData(Bitmap bitmap);

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
