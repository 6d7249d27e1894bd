// Stands in for ZBar's Java binding class of the same name; decoding is handed to ZXing (see ImageScanner).
package net.sourceforge.zbar;

/** A grey image: width * height luminance bytes, one per pixel, row by row ("Y800"). */
public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format) && !"GREY".equals(format)) {
            throw new UnsupportedOperationException("Only Y800 images are supported: " + format);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /** Only the first width * height bytes are read, so a whole NV21 frame may be passed. */
    public void setData(byte[] data) {
        if (data == null || data.length < width * height) {
            throw new IllegalArgumentException("Image data shorter than " + width + "x" + height);
        }
        this.data = data;
    }
}
