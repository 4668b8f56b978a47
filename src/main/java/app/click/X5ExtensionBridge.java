package app.click;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

import java.util.Collections;
import java.util.concurrent.Executors;

import app.webview2.WebViewActivity;
import app.webview2.TextDecoder;

public final class X5ExtensionBridge {

    public final WebViewActivity host;

    public X5ExtensionBridge(WebViewActivity activity) {
        host = activity;
        emptyString();
    }

    public static String emptyString() {
        return "";
    }

    public static void noOp(String first, String second) {}

    // Page script calls the bridge on its own thread: the call goes on to the UI thread, where the view lives
    private boolean postedToUiThread(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        host.runOnUiThread(call);
        return true;
    }

    @JavascriptInterface
    public void onCustomButtonClicked() {
        if (postedToUiThread(this::onCustomButtonClicked)) {
            return;
        }
        WebViewActivity activity = host;
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            emptyString();
            Collections.emptyList();
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();
            emptyString();
            Thread.yield();

            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), true);
            emptyString();
            noOp("", "");
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            emptyString();
            SystemClock.elapsedRealtime();
            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 2);
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            emptyString();
            extension.invokeMiscMethod(TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
        emptyString();
    }

    @JavascriptInterface
    public void onX5ButtonClicked() {
        if (postedToUiThread(this::onX5ButtonClicked)) {
            return;
        }
        WebViewActivity activity = host;
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            emptyString();
            System.nanoTime();
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();
            emptyString();
            noOp("", "");
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            emptyString();
            noOp("", "");
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            emptyString();
            Runtime.getRuntime();

            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 2);
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            emptyString();
            noOp("", "");
            extension.invokeMiscMethod(TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
        emptyString();
    }

    @JavascriptInterface
    public void onLiteWndButtonClicked() {
        if (postedToUiThread(this::onLiteWndButtonClicked)) {
            return;
        }
        WebViewActivity activity = host;
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            emptyString();
            System.currentTimeMillis();
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();
            emptyString();
            Thread.currentThread();

            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            emptyString();
            System.currentTimeMillis();
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), true);
            emptyString();
            noOp("", "");
            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 2);
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            emptyString();
            Executors.defaultThreadFactory();
            extension.invokeMiscMethod(
                    TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
        emptyString();
    }

    @JavascriptInterface
    public void onPageVideoClicked() {
        if (postedToUiThread(this::onPageVideoClicked)) {
            return;
        }
        WebViewActivity activity = host;
        if (activity.x5WebView.getX5WebViewExtension() != null) {
            emptyString();
            noOp("", "");
            Toast.makeText(activity, TextDecoder.decodeText(
                    decodeKey("")), Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();
            emptyString();
            noOp("", "");

            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            emptyString();
            bundle.putBoolean(TextDecoder.decodeText(
                    decodeKey("")), false);
            emptyString();
            noOp("", "");
            bundle.putInt(TextDecoder.decodeText(
                    decodeKey("")), 1);
            IX5WebViewExtension extension = activity.x5WebView.getX5WebViewExtension();
            emptyString();
            noOp("", "");
            extension.invokeMiscMethod(TextDecoder.decodeText(
                    decodeKey("")), bundle);
        }
        emptyString();
    }

    // Returns the input unchanged when it cannot be decoded or split.
    public static String decodeKey(String encoded) {
        String token;
        try {
            String decoded = new String(Base64.decode(encoded, 0));
            emptyString();
            Runtime.getRuntime();
            String[] parts = decoded.split("");
            System.currentTimeMillis();
            token = parts[1];
        } catch (Exception e) {
            emptyString();
            return encoded;
        }
        emptyString();
        SystemClock.uptimeMillis();
        emptyString();
        noOp("'", "'");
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
