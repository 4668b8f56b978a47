/*
 * Exposes a rectangle of a YUV frame's luminance plane as greyscale rows for the decoder. Row y of
 * the crop starts at byte (y + top) * dataWidth + left of the frame. getRow copies one such row,
 * and getMatrix copies every row into one packed array.
 */
package camera;

import com.google.zxing.LuminanceSource;

// The luminance plane of a YUV frame, cropped to a rectangle
public final class YuvLuminanceSource extends LuminanceSource {

    public final byte[] yuvData;
    public final int dataWidth;
    public final int dataHeight;
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public YuvLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(yuvData, (y + top) * dataWidth + left, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        // Rows are packed back to back, so crop row y lands at offset y * width.
        byte[] matrix = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(yuvData, (y + top) * dataWidth + left, matrix, y * width, width);
        }
        return matrix;
    }
}
