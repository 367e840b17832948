package reader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;

import result.DecodeResult;

/**
 * Decodes one camera frame (its luminance plane comes first, as in NV21) with zxing.
 */
public class ImageReader {
    /** The last frame that decoded, shared by every reader since each task has its own. */
    private static byte[] lastDecoded;
    private static int lastWidth;
    private static int lastHeight;

    private volatile boolean cancelled;

    /** The region (left, top, width, height) of a dataWidth x dataHeight frame; null when no code is found. */
    public DecodeResult decode(byte[] data, int dataWidth, int dataHeight, int width, int height, int left, int top) {
        if (cancelled) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight,
                left, top, width, height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        }
        if (cancelled) {
            return null;
        }
        synchronized (ImageReader.class) {
            lastDecoded = data.clone();
            lastWidth = width;
            lastHeight = height;
        }
        return new DecodeResult(result.getText(), result.getBarcodeFormat().name());
    }

    /** True when this frame is the same as the last one that decoded. */
    public boolean checkCache(byte[] data, int width, int height) {
        synchronized (ImageReader.class) {
            return lastDecoded != null && width == lastWidth && height == lastHeight && Arrays.equals(data, lastDecoded);
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
