/*
 * Lets page script drive the X5 web view through four handler methods, each toasting and sending
 * one `invokeMiscMethod` call to the view's X5 extension. Each handler first routes through
 * `postedToUiThread`, so its body runs on the UI thread. It then returns quietly if the extension
 * is null; otherwise it shows a long toast and builds a `Bundle` with two boolean entries and one
 * int entry. Each handler ends by passing that bundle to `invokeMiscMethod`. All keys and texts
 * come from `TextDecoder.decodeText` applied to `decodeKey` output. The handlers differ only in
 * the values: (true, false, 2), (false, false, 2), (false, true, 2) and (false, false, 1).
 */
package app.click;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;


import app.webview2.WebViewActivity;
import app.webview2.TextDecoder;

public final class X5ExtensionBridge {

    /**
     * The activity that owns `x5WebView`; it also serves as the toast context and as the runner
     * that posts calls to the UI thread.
     */
    public final WebViewActivity host;

    public X5ExtensionBridge(WebViewActivity activity) {
        host = activity;
    }

    public static String emptyString() {
        return "";
    }

    public static void noOp(String first, String second) {}

    // Page script calls the bridge on its own thread: the call goes on to the UI thread, where the view lives
    private boolean postedToUiThread(Runnable call) {
        // On the main thread the caller goes on inline; otherwise the call is posted and true
        // tells the caller to return at once, so the body runs only once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        host.runOnUiThread(call);
        return true;
    }

    /**
     * The annotation is what makes this method reachable from page script once the bridge object
     * is registered with the view.
     */
    @JavascriptInterface
    public void onCustomButtonClicked() {
        // The posted method reference calls this method again on the UI thread, where the check
        // above lets it through.
        if (postedToUiThread(this::onCustomButtonClicked)) {
            return;
        }
        WebViewActivity activity = host;
        // A null extension makes the whole handler a no-op, with no toast and no bundle.
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();

            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), true);
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 2);
            // The extension is read again here; both reads happen on the UI thread, so the null
            // check above guards this call.
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            extension.invokeMiscMethod(TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
    }

    @JavascriptInterface
    public void onX5ButtonClicked() {
        if (postedToUiThread(this::onX5ButtonClicked)) {
            return;
        }
        WebViewActivity activity = host;
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();
            // Same flow as `onCustomButtonClicked`, but both boolean entries are false.
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);

            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 2);
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            extension.invokeMiscMethod(TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
    }

    @JavascriptInterface
    public void onLiteWndButtonClicked() {
        if (postedToUiThread(this::onLiteWndButtonClicked)) {
            return;
        }
        WebViewActivity activity = host;
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();

            // The boolean pair is the reverse of `onCustomButtonClicked`: false, then true.
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), true);
            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 2);
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            extension.invokeMiscMethod(
                    TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
    }

    @JavascriptInterface
    public void onPageVideoClicked() {
        if (postedToUiThread(this::onPageVideoClicked)) {
            return;
        }
        WebViewActivity activity = host;
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();

            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            // The only handler that passes 1 instead of 2 in the int entry.
            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 1);
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            extension.invokeMiscMethod(TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
    }

    // Returns the input unchanged when it cannot be decoded or split.
    public static String decodeKey(String encoded) {
        String token;
        try {
            // Flag 0 is Base64 `DEFAULT`; malformed input throws and lands in the catch below.
            String decoded = new String(Base64.decode(encoded, 0));
            emptyString();
            Runtime.getRuntime();
            // Splitting on the empty pattern gives one element per character, so `parts[1]` is
            // taken from that split; decoded text too short to have index 1 throws and falls to
            // the catch.
            String[] parts = decoded.split("");
            System.currentTimeMillis();
            token = parts[1];
        } catch (Exception e) {
            emptyString();
            // Any exception in decoding, splitting or indexing returns the input string as it was
            // passed in.
            return encoded;
        }
        emptyString();
        SystemClock.uptimeMillis();
        emptyString();
        noOp("'", "'");
        // Each backslash followed by a single quote becomes a plain single quote.
        String unescaped = token.replace("\\'", "'");
        emptyString();
        noOp("", "");
        emptyString();
        noOp("\n", "\n");
        String withNewlines = unescaped.replace("", "\n");
        emptyString();
        noOp("", "");
        emptyString();
        noOp("", "");
        String result = withNewlines.replace("", "");
        VelocityTracker.obtain();
        emptyString();
        return result;
    }
}
