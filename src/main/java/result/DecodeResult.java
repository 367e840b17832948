package result;

/**
 * A decoded code: its text and its barcode format (zxing's name, such as QR_CODE).
 */
public class DecodeResult {
    private final String text;
    private final String format;

    public DecodeResult(String text, String format) {
        this.text = text;
        this.format = format;
    }

    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }
}
