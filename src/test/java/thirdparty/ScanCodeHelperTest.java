package thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.decode.QrFrames;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeHelperTest {
    @Test
    public void aCameraFrameWithAQrCodeReachesTheCallbackOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity host = Robolectric.setupActivity(Activity.class);
        List<String> got = new ArrayList<>();
        ScanCodeHelper.startScan(host, (scanActivity, result, format) -> got.add(result + "/" + format));
        Intent intent = shadowOf(host).getNextStartedActivity();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        Camera.Size size = Camera.open().getParameters().getPreviewSize();

        scan.onPreviewFrame(QrFrames.blank(size.width, size.height), null);
        scan.onPreviewFrame(QrFrames.qr("device-42", size.width, size.height), null);
        scan.onPreviewFrame(QrFrames.qr("device-42", size.width, size.height), null);
        for (int i = 0; i < 100 && got.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("device-42/QR_CODE"), got);
        assertTrue(scan.isFinishing());
    }
}
