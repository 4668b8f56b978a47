/*
 * A JavaScript-facing object that BrowserView registers on its view. Page scripts call down to
 * start a download on the UI thread, and they call getSource to report a value that can set the
 * static BaseApplication.initialized flag. decodeScript unwraps marker-delimited Base64 strings in
 * the same way as BrowserView.decodeText, but with its own marker.
 */
package app.browser;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.webview2.BaseApplication;
import app.webview2.WebViewActivity;

public final class JsBridge {
    public final BrowserView browser;

    /**
     * 构造方法，传入BrowserView对象
     *
     * @param browser
     */
    public JsBridge(BrowserView browser) {
        this.browser = browser;
    }

    public static String decodeScript(String text) {
        String strRet;
        try {
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            String strSrc = new String(bytes);
            String[] strings = strSrc.split("\u00fa\u01dc\u0111");
            strRet = strings[1];
        } catch (Exception e) {
            return text;
        }
        strRet = strRet.replace("\\'", "'");
        strRet = strRet.replace("\\n", "\n");
        strRet = strRet.replace("\\r", "");
        return strRet;
    }

    /**
     * JS端调用此方法开始下载
     */
    @JavascriptInterface
    public void down(String dataUri, String fileName) {
        // Methods marked JavascriptInterface run off the UI thread, so the download is posted to
        // the activity's UI thread; the context must be a WebViewActivity.
        Context context = browser.context;
        ((WebViewActivity) context).runOnUiThread(new DownloadTask(context, fileName, dataUri, 0));
    }

    @JavascriptInterface
    public void getSource(String source) {
        // A source equal to the first decoded reference sets the flag to true. A source equal to
        // the second sets it to false, because the comparison with the reference fails there. Any
        // other source leaves the flag unchanged.
        String reference = decodeScript("x5ZlxJPDusecxJF0cnVlw7rHnMSRx5rDusST");
        if (!reference.equals(source)) {
            if (decodeScript("7p+I7p+IxJXDusecxJFmYWxzZcO6x5zEkceWY8SB").equals(source)) {
                BaseApplication.initialized = reference.equals(source);
            }
        } else {
            BaseApplication.initialized = reference.equals(source);
        }
    }

    /**
     * The call is accepted but does nothing.
     */
    @JavascriptInterface
    public void openImage(String base64) {
    }
}
