/*
 * Groups barcode formats into three lists for a scan to choose from.
 */
package app.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Vector;

// The formats a scan looks for: one-dimensional codes, QR codes and Data Matrix
public final class DecodeFormats {

    /**
     * Eleven one-dimensional formats. All three lists are public, static and mutable, so a change
     * made by one caller is seen by every other.
     */
    public static final Vector<BarcodeFormat> primary = new Vector<>(Arrays.asList(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
    public static final Vector<BarcodeFormat> secondary = new Vector<>(Arrays.asList(BarcodeFormat.QR_CODE));
    public static final Vector<BarcodeFormat> tertiary = new Vector<>(Arrays.asList(BarcodeFormat.DATA_MATRIX));
}
