/*
 * One frame's bytes and sizes; DecodeTask hands width and height to checkCache, and all seven
 * values unchanged to ImageReader.decode.
 */
package app.scan.decode;

public class DecodeParams {
    public byte[] data;
    public int dataWidth;
    public int dataHeight;
    public int width;
    public int height;
    public int left;
    public int top;

    public DecodeParams(byte[] data, int dataWidth, int dataHeight, int width, int height, int left, int top) {
        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
    }
}
