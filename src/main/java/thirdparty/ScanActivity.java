/*
 * Shows a camera preview and hands every preview frame, whole, to a DecodeDispatcher. The first
 * decoded code goes once to the callback that ScanCodeHelper stored, and then the screen finishes.
 * The camera opens in onCreate when the CAMERA permission is already held; otherwise it opens only
 * after a granted permission answer. Decode answers arrive through DecodeListener and are moved to
 * the main thread, where the delivered flag lets only the first one through. onDestroy cancels the
 * dispatcher's tasks and then releases the camera.
 */
package thirdparty;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quaverel.aihome.R;

import java.io.IOException;

import app.scan.decode.DecodeDispatcher;
import app.scan.decode.DecodeListener;
import app.scan.decode.ThreadUtils;
import logging.Logger;
import result.DecodeResult;

/**
 * The scan screen: a camera preview whose frames go to the DecodeDispatcher; the first code
 * decoded goes to ScanCodeHelper's callback and the screen closes.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, DecodeListener {
    /**
     * Tags the camera permission request, so that onRequestPermissionsResult ignores answers to
     * any other request.
     */
    private static final int CAMERA_REQUEST_CODE = 0x5CA;
    /**
     * One dispatcher belongs to each screen, and onDestroy cancels its tasks.
     */
    private final DecodeDispatcher dispatcher = new DecodeDispatcher();
    private Camera camera;
    /**
     * The preview size is read once, when the camera opens. Every frame is passed on as a full
     * frame of this size.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Set on the main thread by the first result. After that, decodes of later frames are dropped.
     */
    private boolean delivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        ((SurfaceView) findViewById(R.id.scan_preview)).getHolder().addCallback(this);
        // When the permission is already granted, the camera opens at once. Otherwise it waits for
        // onRequestPermissionsResult, and a denial closes the screen.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_REQUEST_CODE) {
            return;
        }
        // An empty result array counts as a denial, the same as a refused permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    private void openCamera() {
        camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // The callback is registered before startPreview, so onPreviewFrame receives frames from
        // the first one.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // While the permission is still pending the camera is null, and the surface is left
        // unattached.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Logger.log("preview display: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The crop covers the whole frame because width and height equal the frame size and the
        // offset is 0,0. For a 640x480 preview the region is (0,0,640,480). The position that
        // queuePosition returns is not used here.
        dispatcher.createTaskFromBytes(data, previewWidth, previewHeight, previewWidth, previewHeight, 0, 0, this)
                .queuePosition();
    }

    @Override
    public void onDecoded(DecodeResult decodeResult) {
        // The check and the hand-off run on the main thread, where delivered and isFinishing are
        // read and set. This way only the first result wins, even when several frames decode.
        ThreadUtils.runOnMainThread(() -> {
            if (delivered || isFinishing()) {
                return;
            }
            delivered = true;
            ScanCodeHelper.ScanCallback callback = ScanCodeHelper.callback;
            // The static callback is cleared before it is called. This way the callback runs at
            // most once, and a later scan screen never finds it still set.
            ScanCodeHelper.callback = null;
            if (callback != null) {
                callback.onScanResult(this, decodeResult.getText(), decodeResult.getFormat());
            }
            finish();
        });
    }

    @Override
    public void onCacheChecked(boolean hit) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the dispatcher leaves its waiting tasks with nothing to deliver once the
        // screen is gone.
        dispatcher.cancelAll();
        if (camera != null) {
            // The preview callback is cleared first, so no frame reaches onPreviewFrame while the
            // camera is being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
