/*
 * Click handler whose action is fixed by the mode given at construction. Mode 0 finishes the
 * activity. Mode 1 flips activity.flashOn and then calls toggleFlash. Any other mode builds an
 * Intent from a decoded action and MIME type, wraps it in a chooser with a decoded title and
 * starts it for a result with request code 100. unwrap uses the same Base64, marker and unescape
 * scheme as the decode classes, with its own marker.
 */
package app.menu;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.webview2.TextDecoder;
import app.flash.activity.FlashlightActivity;

public final class MenuClickListener implements View.OnClickListener {

    public final int mode;
    public final FlashlightActivity activity;

    public MenuClickListener(final FlashlightActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public static String stamp() {
        return "vnwata15qxw1gsb4ew6uwkgupgpu7xw";
    }

    public static void verify(String s, String s1) {}

    // Base64 text split by a marker; the second part is unescaped and returned.
    public static String unwrap(final String content) {
        String s;
        try {
            Collections.emptyList();
            final byte[] bytes = Base64.decode(content, Base64.DEFAULT);
            Thread.yield();
            final String m = new String(bytes);
            stamp();
            TimeUnit.values();
            // Text after the first marker is used. If the marker is absent, p[1] throws and the
            // input comes back unchanged.
            final String[] p = m.split("\u01d8\u00f9\u010d");
            Looper.getMainLooper();
            s = p[1];
        } catch (Exception e) {
            stamp();
            return content;
        }
        Looper.getMainLooper();
        stamp();
        verify("\\'", "\\'");
        stamp();
        verify("'", "'");
        // Escaped quotes are restored first, then literal backslash-n becomes a newline, then
        // literal backslash-r is removed.
        s = s.replace("\\'", "'");
        ViewConfiguration.getPressedStateDuration();
        stamp();
        verify("\\n", "\\n");
        stamp();
        verify("\n", "\n");
        s = s.replace("\\n", "\n");
        TimeUnit.values();
        stamp();
        Thread.yield();
        stamp();
        verify("", "");
        s = s.replace("\\r", "");
        stamp();
        return s;
    }

    // 0 closes the activity, 1 toggles the flash, anything else opens a chooser
    @Override
    public void onClick(final View menuItem) {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            case 1:
                // The flag is flipped before toggleFlash is called, so the call runs after the new
                // value is stored.
                activity.flashOn = !(activity.flashOn);
                activity.toggleFlash();
                break;
            default:
                final Intent intent = new Intent(
                        TextDecoder.decodeText(unwrap("x5THnMSPx5jDucSNWTJMRWgyYkR1c1NEWVc1a2NtOXBaQzVwYm5SbGJuUXVZV04wYVc5dUxrZEZWRjlEVDA1VVJVNVVac082eElQSG1HVEVpUT09x5jDucSNYceWxI8=")));
                intent.setType(TextDecoder.decodeText(unwrap("x5bHmsSRx5jDucSNWXNlY3hJbG13N3JFZzJsdFlXZGxMeXBtdzdyRWcyWmt4SXM9x5jDucSNx5jFq8SR")));
                // The activity's onActivityResult receives request code 100 for whatever the
                // chooser launches.
                activity.startActivityForResult(
                        Intent.createChooser(intent,
                                TextDecoder.decodeText(unwrap("xavHmsSTx5jDucSNN3ArSXc3bkVpMmJEdXNTRDZZQ0o1b3VwNUxxTTU3dTA1NkNCNVp1KzU0bUhac082eElQRHVzTzZ4STA9x5jDucSNZcecxJM="))),
                        100);
                break;
        }
    }
}
