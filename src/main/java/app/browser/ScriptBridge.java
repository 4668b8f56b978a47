/*
 * A JavaScript bridge for a WebViewConfigurator that works like JsBridge. down posts a download to
 * the UI thread, using 1 rather than 0 as the DownloadTask argument, and getSource sets or clears
 * the static BaseApplication.initialized flag. decodeScript uses its own split marker.
 */
package app.browser;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.webview2.BaseApplication;
import app.webview2.WebViewActivity;

// JS与安卓桥接类
public final class ScriptBridge {
    public final WebViewConfigurator browser;

    public ScriptBridge(WebViewConfigurator browser) {
        this.browser = browser;
    }

    /**
     * JS端调用此方法开始下载
     */
    @JavascriptInterface
    public void down(String dataUri, String fileName) {
        // The JavaScript call arrives off the UI thread, so the task is posted to the activity;
        // the context must be a WebViewActivity.
        Context context = browser.context;
        ((WebViewActivity) context).runOnUiThread(new DownloadTask(context, fileName, dataUri, 1));
    }

    @JavascriptInterface
    public void getSource(String source) {

        // A match with the first reference sets the flag to true, and a match with the second sets
        // it to false. Every other value leaves the flag unchanged.
        String reference = decodeScript("YceUxI/HlGbEj3RydWXHlGbEj8O6x5zEkQ==");
        if (!reference.equals(source)) {
            if (decodeScript("YceUxJHHlGbEj2ZhbHNlx5RmxI9mYsST").equals(source)) {

                BaseApplication.initialized = reference.equals(source);

            }
        } else {
            BaseApplication.initialized = reference.equals(source);

        }

    }

    @JavascriptInterface
    public void openImage(String base64) {
    }

    /**
     * A decode failure, or a missing marker that makes the split index fail, returns the input
     * text as it is.
     */
    public static String decodeScript(String text) {
        String strRet;
        try{
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            String strSrc = new String(bytes);
            String[] strings = strSrc.split("\u01d4f\u010f");
            strRet = strings[1];
        }catch (Exception e){
            return text;
        }
        strRet = strRet.replace("\\'", "'");
        strRet = strRet.replace("\\n", "\n");
        strRet = strRet.replace("\\r", "");
        return strRet;
    }
}
