/*
 * Runs one background job picked by mode. In mode 12 it decodes a barcode or QR code from the
 * image file whose path the scanner activity holds. It then sends the text back to that activity
 * as a message; the text is null when nothing was found. Other modes do nothing.
 */
package androidx.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import app.flash.activity.FlashlightActivity;

// Background work of the scanner screen; case 12 decodes the picture at imagePath
public final class PictureDecodeTask implements Runnable {

    public final int mode;
    public final Object target;

    public PictureDecodeTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        // Target must be a FlashlightActivity in this mode, or the cast throws.
        if (mode == 12) {
            FlashlightActivity activity = (FlashlightActivity) target;
            String text = decodePicture(activity.imagePath);
            activity.callbacks.obtainMessage(0, text).sendToTarget();
        }
    }

    // The text of the code in the picture, null when there is none
    private static String decodePicture(String path) {
        // The whole file is decoded at full size, so a large photo costs its full pixel count in
        // memory.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds ARGB pixels row by row with a stride of width; a 1000 by 800 picture fills 800,000
        // ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER trades speed for accuracy. No format hint is given, so the reader tries every
        // format it supports.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
