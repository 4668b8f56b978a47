/*
 * Background thread that owns the looper the DecodeHandler runs on. The constructor collects the
 * decode hints: the requested formats, or the union of DecodeFormats.primary, secondary and
 * tertiary when none are given; an optional character set; and the result-point callback. run
 * prepares the looper, creates the handler, releases the ready latch and loops until a quit
 * message arrives. Other threads must await ready before reading handler. unwrap decodes encoded
 * constants the same way as the other classes, with its own marker.
 */
package app.decode;

import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import app.flash.activity.FlashlightActivity;

import com.google.zxing.DecodeHintType;

import viewfinder.FinderPointCallback;

public final class DecodeThread extends Thread {

    /**
     * Counted down exactly once, after handler is assigned. ScanHandler awaits it before reading
     * handler.
     */
    public final CountDownLatch ready;
    public final Hashtable<DecodeHintType, Object> hints;
    /**
     * Null until run executes. The countDown/await pair on ready makes the write visible to the
     * waiting thread.
     */
    public DecodeHandler handler;

    public final FlashlightActivity activity;

    public DecodeThread(
            final FlashlightActivity activity,
            final Vector decodeFormats,
            final String characterSet,
            final FinderPointCallback resultPointCallback) {

        this.activity = activity;
        ready = new CountDownLatch(1);
        // Sized for the three keys put below.
        hints = new Hashtable<>(3);

        Vector decodeFormats1 = decodeFormats;

        if (decodeFormats1 == null || decodeFormats1.isEmpty()) {

            decodeFormats1 = new Vector<>();
            decodeFormats1.addAll(DecodeFormats.primary);
            decodeFormats1.addAll(DecodeFormats.secondary);
            decodeFormats1.addAll(DecodeFormats.tertiary);
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats1);

        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }

        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);

    }

    @Override
    public void run() {

        // Must come before the handler is created, because a Handler built without an explicit
        // Looper binds to the current thread's looper and throws if there is none.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        ready.countDown();
        // Blocks here, dispatching decode messages, until DecodeHandler quits the looper.
        Looper.loop();

    }

    public static String stamp() {
        return "fl1azkicnrzk47swgw0ymot6ineeqb";
    }

    public static void verify(String bs, String r) {}

    // Base64 text split by a marker; the second part is unescaped and returned.
    public static String unwrap(final String content) {
        String s;
        try {
            // Same scheme as DecodeHandler.unwrap: decode Base64, take the part after the first
            // marker and unescape it. Any failure returns the input unchanged.
            final String m = new String(Base64.decode(content, Base64.DEFAULT));
            stamp();
            verify("\ue7c8\ue7c8\u010b", "\ue7c8\ue7c8\u010b");
            s = m.split("\ue7c8\ue7c8\u010b")[1];
        } catch (Exception e) {
            stamp();
            return content;
        }

        stamp();
        SystemClock.uptimeMillis();
        stamp();
        verify("'", "'");
        s = s.replace("\\'", "'");

        Resources.getSystem();
        stamp();
        verify("\\n", "\\n");
        stamp();
        Thread.yield();
        s = s.replace("\\n", "\n");

        Parcel.obtain();
        stamp();
        verify("\\r", "\\r");
        stamp();
        Resources.getSystem();
        s = s.replace("\\r", "");
        stamp();

        return s;
    }
}
