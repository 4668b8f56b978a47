/*
 * Decodes camera preview frames on a background looper. A decode message carries one frame, with
 * its width and height in the message's arg1 and arg2. The frame's luminance plane is rotated by
 * 90 degrees, cropped to the framing rectangle mapped into preview coordinates, and run through
 * one reused MultiFormatReader. A found Result goes to activity.cameraHandler as decode_succeeded,
 * with a greyscale thumbnail Bitmap in its Bundle; otherwise decode_failed is sent there. The
 * preview rectangle is computed once and cached on the CameraManager singleton, and a quit message
 * stops the looper.
 */
package app.decode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import camera.CameraConfig;
import camera.CameraManager;
import camera.YuvLuminanceSource;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import app.webview2.TextDecoder;
import app.flash.activity.FlashlightActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.scanner.R;

/**
 * Runs on the decode thread's looper. Each decode message handles one frame and reports
 * decode_succeeded or decode_failed to activity.cameraHandler.
 */
public final class DecodeHandler extends Handler {

    /**
     * Built once with the hints from DecodeThread and reused for every frame. It is reset after
     * each attempt, so state from one frame does not carry into the next.
     */
    public final MultiFormatReader multiFormatReader;
    public final FlashlightActivity activity;

    public DecodeHandler(
            final FlashlightActivity activity,
            final Hashtable<DecodeHintType, Object> hints) {

        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
    }

    public static String stamp() {
        return "cmbjhix6fjvcfrqmszapf39";
    }

    public static void verify(String s, String s1) {}

    // Base64 text split by a marker; the second part is unescaped and returned.
    public static String unwrap(final String content) {
        String s;
        try {
            Calendar.getInstance();
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // returning the input unchanged.
            final byte[] bytes = Base64.decode(content, Base64.DEFAULT);
            Thread.yield();
            final String handle = new String(bytes);
            stamp();
            verify("\u01da\u01da\u0103", "\u01da\u01da\u0103");
            // Index 1 is the text between the first and second marker, so "A<marker>B<marker>C"
            // yields "B". With no marker the array has length 1, and the index throws, so the
            // input is returned as is.
            final String[] content1 = handle.split("\u01da\u01da\u0103");
            SystemClock.uptimeMillis();
            s = content1[1];
        } catch (Exception e) {
            stamp();
            return content;
        }
        SystemClock.elapsedRealtime();
        stamp();
        verify("\\'", "\\'");
        stamp();
        Locale.getDefault();
        // Unescapes in a fixed order: an escaped quote becomes a plain quote, a literal
        // backslash-n becomes a newline, and a literal backslash-r is dropped.
        s = s.replace("\\'", "'");
        SystemClock.elapsedRealtime();
        stamp();
        verify("\\n", "\\n");
        stamp();
        verify("\n", "\n");
        s = s.replace("\\n", "\n");
        Calendar.getInstance();
        stamp();
        verify("\\r", "\\r");
        stamp();
        verify("", "");
        s = s.replace("\\r", "");
        Looper.getMainLooper();
        stamp();
        return s;
    }


    @Override
    public void handleMessage(final Message message) {

        // Message codes other than decode and quit fall through and are ignored.
        switch (message.what) {

            case R.id.decode:

                // message.obj must be a byte array, or the cast throws ClassCastException on the
                // decode thread.
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;

            case R.id.quit:

                // Runs on the decode thread, so myLooper is that thread's looper, and quitting it
                // lets DecodeThread.run return.
                Looper.myLooper().quit();
                break;
        }
    }

    private void decode(
            byte[] data, final int width, final int height) {

        final long start = System.currentTimeMillis();
        Result rawResult = null;

        // Rotate the frame by 90 degrees
        byte[] rotatedData = new byte[data.length];

        // Writes pixel (x, y) of the width-wide frame to row x, column height-1-y of a height-wide
        // image, which is a 90 degree clockwise turn. With width 4 and height 2, source index 0
        // goes to 1 and source index 7 goes to 6. Only the first width*height bytes (the luminance
        // plane) are copied, and the rest of rotatedData stays zero.
        int y = 0;

        while (y < height) {

            int x = 0;

            while (x < width) {

                rotatedData[x * height + height - y - 1] = data[x + y * width];

                x++;
            }

            y++;
        }

        final CameraManager cameraManager = CameraManager.instance;
        final CameraConfig config = cameraManager.config;

        // Scales the on-screen rectangle into the rotated frame, so horizontal edges use
        // cameraResolution.y. For example, with a 1080-wide preview on a 720-wide screen, left 100
        // becomes 100*1080/720 = 150. Integer division truncates.
        if (cameraManager.framingRectInPreview == null) {
            final Rect rect = new Rect(cameraManager.getFramingRect());
            final Point cameraResolution = config.cameraResolution;
            final Point screenResolution = config.screenResolution;
            rect.left = rect.left * cameraResolution.y / screenResolution.x;
            rect.right = rect.right * cameraResolution.y / screenResolution.x;
            rect.top = rect.top * cameraResolution.x / screenResolution.y;
            rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
            cameraManager.framingRectInPreview = rect;
        }

        final Rect framingRect = cameraManager.framingRectInPreview;
        final int previewFormat = config.previewFormat;
        final String previewFormatString = config.previewFormatString;

        // Formats other than NV16 and NV21 pass only when previewFormatString matches the decoded
        // constant. Otherwise the exception escapes handleMessage on the decode thread.
        if (previewFormat != ImageFormat.NV16 && previewFormat != ImageFormat.NV21) {
            if (!TextDecoder.decodeText(unwrap("x5pjxIXHmseaxIN4NVRIbU1TUlpzTzZ4SU41ZFhZME1qQndac082eElQdW40akR2TVNUx5rHmsSDxatmxIU="))
                    .equals(previewFormatString)) {
                throw new IllegalArgumentException(
                        TextDecoder.decodeText(unwrap("7p+IZcSHx5rHmsSDWmNlY3hKTm13N3JFZzFWdWMzVndjRzl5ZEdWa0lIQnBZM1IxY21VZ1ptOXliV0YwT2lCbXc3ckVnMlhEdWNTVseax5rEg2HHnMSH"))
                                + previewFormat + '/' + previewFormatString);
            }
        }

        // Width and height are swapped because the rotated image is height pixels wide. The crop
        // uses the cached preview rectangle.
        final YuvLuminanceSource source = new YuvLuminanceSource(rotatedData, height, width,
                framingRect.left, framingRect.top, framingRect.width(), framingRect.height());
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        // ReaderException means no barcode was found in this frame, and it leaves rawResult null.
        try {

            rawResult = multiFormatReader.decodeWithState(bitmap);

        } catch (final ReaderException ignored) {

        } finally {

            multiFormatReader.reset();
        }
        if (rawResult != null) {

            final Handler handler = activity.cameraHandler;

            // The Result travels as obj, and the thumbnail travels in the data Bundle.
            final Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);

            final Bundle bundle = new Bundle();

            bundleThumbnail(source, bundle);

            message.setData(bundle);

            message.sendToTarget();

        } else {

            activity.cameraHandler.obtainMessage(R.id.decode_failed).sendToTarget();
        }
    }

    private static void bundleThumbnail(
            final YuvLuminanceSource source,
            final Bundle bundle) {

        final int[] pixels = new int[source.width * source.height];

        // Index of the crop's top-left pixel in the full row-major buffer, where dataWidth is the
        // row stride.
        final int inputOffset = source.top * source.dataWidth + source.left;

        for (int y = 0; y < source.height; y++) {

            final int outputOffset = y * source.width;

            for (int x = 0; x < source.width; x++) {

                final int grey = source.yuvData[inputOffset + y * source.dataWidth + x] & 0xff;
                // Multiplying by 0x010101 copies the grey byte into red, green and blue, with
                // alpha forced opaque, so 0x80 becomes 0xFF808080.
                pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, source.width, 0, 0, source.width, source.height);

        // The key comes from a decoded constant, and the receiver must read the Bitmap under the
        // same string.
        bundle.putParcelable(
                TextDecoder.decodeText(unwrap("7p+IZMSJx5rHmsSDeDVURnE4U0Jac082eElOaVlYSmpiMlJsWDJKcGRHMWhjR2JEdXNTRFljTzZ4SU09x5rHmsSDYceYxIk=")),
                bitmap);
    }

}
