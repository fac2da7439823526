/*
 * Feeds the scanner activity one camera preview frame that holds an EAN-13 code. It then checks
 * that the activity finishes with RESULT_OK and returns that code in its result intent.
 */
package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import cn.valrolor.shopkeeper.capture.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** The scanner decodes a barcode in a preview frame and hands its code back as "text". */
    @Test
    public void barcodeInPreviewFrameIsReturned() throws Exception {
        // Registers a back-facing camera at id 0 before the activity is built and set up, so it
        // finds a camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The frame must match the preview size the activity chose, which is read here from its
        // private fields.
        int width = ReflectionHelpers.getField(scanner, "mPreviewWidth");
        int height = ReflectionHelpers.getField(scanner, "mPreviewHeight");

        // an NV21 frame: white, with the EAN-13 bars across its middle
        byte[] frame = new byte[width * height * 3 / 2];
        // An NV21 frame is a width×height luma plane followed by half as many chroma bytes. 128 is
        // neutral chroma, and the luma plane is then overwritten with white.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // The bars span two thirds of the width and a third of the height. With a 640×480 preview
        // that is 426×160, placed at x 106 and y 160, so they sit in the middle band.
        BitMatrix bars = new MultiFormatWriter().encode("6901234560053", BarcodeFormat.EAN_13, width * 2 / 3, height / 3);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    frame[(y + height / 3) * width + x + width / 6] = 0;
                }
            }
        }
        scanner.onPreviewFrame(frame, null);

        // Decoding ends by finishing the activity, so the result is read only after that.
        AppRun.waitUntil("decoded", 10000, scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("6901234560053", shadowOf(scanner).getResultIntent().getStringExtra("text"));
    }
}
