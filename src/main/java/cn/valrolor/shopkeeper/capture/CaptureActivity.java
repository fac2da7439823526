/*
 * Runs a barcode scan. Scanning needs both an open camera and a ready preview surface, which
 * arrive in either order: onResume opens the camera and starts the preview if the surface already
 * exists, and otherwise surfaceCreated starts it. Starting the preview asks the camera for a
 * single frame. onPreviewFrame passes that frame to the decode thread, then returns to the UI
 * thread. There a hit sets the result and finishes, and a miss asks for the next frame. onPause
 * releases the camera and onDestroy stops the decode thread.
 */
package cn.valrolor.shopkeeper.capture;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import cn.valrolor.shopkeeper.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a QR code or barcode with the back camera. The decoded text is returned to the caller as
 * the "text" extra with RESULT_OK; backing out returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while the camera is closed; every use checks for null first, so late callbacks after
     * onPause do nothing.
     */
    private Camera mCamera;

    private SurfaceHolder mSurfaceHolder;

    /**
     * True from surfaceCreated until surfaceDestroyed; decides whether onResume or surfaceCreated
     * is the one that starts the preview.
     */
    private boolean mHasSurface = false;

    /**
     * Preview size read in openCamera; decode needs it to know how the frame bytes are laid out.
     */
    private int mPreviewWidth;

    private int mPreviewHeight;

    // Frames are decoded one at a time on this thread; the next frame is requested only after the
    // previous one failed.
    private HandlerThread mDecodeThread;

    private Handler mDecodeHandler;

    /**
     * A single reader reused for every frame. It is only touched on the decode thread, one frame
     * at a time, and reset after each attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // TRY_HARDER spends more time on each frame in exchange for more successful reads.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);

        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        // The handler is bound to the decode thread's looper, so posted Runnables run off the UI
        // thread.
        mDecodeHandler = new Handler(mDecodeThread.getLooper());

        SurfaceView previewView = (SurfaceView) findViewById(R.id.capture_preview);
        mSurfaceHolder = previewView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here and released in onPause, so another app can use it while this
        // screen is in the background.
        if (!openCamera()) {
            Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // If the surface is not ready yet, surfaceCreated starts the preview once it is.
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause, so the camera is free by the time the next activity
        // resumes.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Quitting drops decode tasks still queued; a Runnable already running can still post to
        // the UI thread, where the isFinishing and null-camera checks absorb it.
        mDecodeThread.quit();
        super.onDestroy();
    }

    /**
     * Opens the first back-facing camera, or the first camera of any kind when there is no back
     * one. Returns false when none can be opened (no camera, no permission, or in use).
     */
    private boolean openCamera() {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return false;
        }
        // Stays 0 when the loop finds no back camera, so the first camera is used.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(getClass().getSimpleName(), "openCamera Exception", e);
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }
        // Re-read for the chosen id because, when no back camera was found, info still holds the
        // last camera the loop checked.
        Camera.getCameraInfo(cameraId, info);
        mCamera.setDisplayOrientation(getDisplayOrientation(info));

        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only if the camera supports it; otherwise the default parameters
        // stay unchanged.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Read after setParameters, so the size matches the parameters now in force.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        return true;
    }

    /**
     * The rotation that shows the sensor image upright on the current display.
     */
    private int getDisplayOrientation(Camera.CameraInfo info) {
        // ROTATION_0 matches no case and keeps 0.
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras mirror the image, so the angle is inverted: sensor 270 at rotation 0
            // gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: sensor 90 at rotation 0 gives 90; at rotation 270 it gives (90 - 270 + 360)
        // % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        // surfaceCreated can arrive while the camera is closed; onResume then starts the preview
        // once the camera is open.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            // The first frame is requested only after the preview has started.
            requestFrame();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "startPreview Exception", e);
            Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The pending frame callback is cleared first, so no frame reaches onPreviewFrame
            // after release.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void requestFrame() {
        if (mCamera != null) {
            // One-shot: the camera delivers a single frame and then forgets the callback, so each
            // failed decode must ask again.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The size is copied before posting, so the task does not read fields that a later reopen
        // of the camera might change.
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the UI thread, so the result and the next request never race
                        // with onPause.
                        if (text != null) {
                            onDecoded(text);
                        } else {
                            // Does nothing if the camera closed while decoding ran.
                            requestFrame();
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the luminance plane of an NV21 frame. A barcode held level in a portrait preview
     * lies across the sensor's lines, so a failed frame is tried once more turned a quarter.
     */
    private String decode(byte[] data, int width, int height) {
        // An NV21 frame starts with width × height luminance bytes; a shorter buffer cannot hold
        // them and is skipped.
        if (data == null || data.length < width * height) {
            return null;
        }
        String text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (text == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) moves to row x, column height - 1 - y of an image height wide:
                    // a clockwise quarter turn. With width 4 and height 2, pixel (0, 0) lands at
                    // index 0 × 2 + 2 - 1 - 0 = 1.
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            // Width and height swap to match the rotated buffer.
            text = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return text;
    }

    private String decode(PlanarYUVLuminanceSource source) {
        try {
            // decodeWithState reuses the hints set in onCreate instead of setting them again on
            // each frame.
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // Not finding a code and finding a damaged one both count as a miss, so another frame
            // is requested.
            return null;
        } finally {
            // In finally, so the reader is reset after both a hit and a miss.
            mReader.reset();
        }
    }

    private void onDecoded(String text) {
        // Guards against a second result after the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("text", text));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A repeat callback for a surface already marked ready does not start the preview a second
        // time.
        if (!mHasSurface) {
            mHasSurface = true;
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated before starting the
        // preview.
        mHasSurface = false;
    }
}
