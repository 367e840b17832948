/*
 * Builds frames in the layout the decoder reads: a width x height luminance plane followed by
 * width*height/2 bytes of chroma, which are left at zero.
 */
package app.scan.decode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Camera frames (luminance first, as NV21) made for the scan tests. */
public class QrFrames {
    /**
     * Dark modules become 0 and light ones 255, and QRCodeWriter scales the matrix to the size
     * asked for. For 240x240 the frame is 86400 bytes, of which the first 57600 are luminance.
     */
    public static byte[] qr(String text, int width, int height) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                frame[y * width + x] = m.get(x, y) ? 0 : (byte) 255;
        return frame;
    }

    /**
     * Every luminance byte is white, which leaves nothing to decode.
     */
    public static byte[] blank(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) 255);
        return frame;
    }
}
