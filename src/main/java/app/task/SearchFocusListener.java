/*
 * Handles focus changes in one of two ways, chosen by mode. Mode 0 relays the event to the
 * SearchView's query-text focus listener. Any other mode updates a WebViewActivity's address
 * field, using x5WebView when currentView is a BaseTouchView and systemWebView otherwise. On
 * gaining focus the field is cleared if that view has a URL. On losing focus it shows the page
 * title, shortened past 14 characters, and hides the soft keyboard.
 */
package app.task;

import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.webview2.TextDecoder;
import app.webview2.WebViewActivity;
import app.client.browser.widget.BaseTouchView;

/**
 * 这是一个通用的焦点变化监听器。
 * 它使用内部 'mode' 字段来决定执行哪种逻辑。
 */
public final class SearchFocusListener implements View.OnFocusChangeListener {

    /**
     * When mode is 0, target must be a SearchView; for any other value it must be a
     * WebViewActivity.
     */
    public final int mode;
    public final KeyEvent.Callback target;

    public SearchFocusListener(KeyEvent.Callback targetObject, int type) {
        this.mode = type;
        this.target = targetObject;
    }

    /**
     * Base64-decodes the input and splits it on a fixed three-character separator, keeping the
     * piece after the first occurrence. It then turns escaped quotes into plain quotes and literal
     * backslash-n pairs into newlines, and removes literal backslash-r pairs. Any exception
     * returns the input unchanged.
     */
    public static String decodeText(String input) {
        String result;
        try {
            // 模拟一些无用的操作
            Runtime.getRuntime();
            byte[] data = Base64.decode(input, Base64.DEFAULT);
            Executors.defaultThreadFactory();
            final String text = new String(data);
            marker();
            trace("e\ue7c8\u010d", "e\ue7c8\u010d");
            // With no separator present the split yields one element, so index 1 throws and the
            // catch returns the original input.
            result = text.split("e\ue7c8\u010d")[1];
        } catch (Exception e) {
            marker();
            return input;
        }
        // 后续无用操作
        SystemClock.uptimeMillis();
        marker();
        trace("\\'", "\\'");
        marker();
        trace("'", "'");
        result = result.replace("\\'", "'");
        SystemClock.elapsedRealtime();
        marker();
        TimeUnit.values();
        marker();
        String paramString = result.replace("\\n", "\n");
        Parcel.obtain();
        marker();
        trace("\\r", "\\r");
        marker();
        trace("", "");
        String output = paramString.replace("\\r", "");
        Parcel.obtain();
        marker();
        return output;
    }

    public static void trace(String methodName, String essentialName) { }

    /**
     * Returns a fixed constant, and every caller shown ignores the result.
     */
    public static String marker() {
        return "g70arc7fqqfk26ls4w6bc8lx61";
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        String ellipsis;
        switch (this.mode) {
            case 0: // 转发给 SearchView 的 View.OnFocusChangeListener
                SearchView searchView = (SearchView) this.target;
                // The listener field is read directly, and the event is forwarded with the
                // SearchView as its source rather than the view whose focus changed.
                View.OnFocusChangeListener listener = searchView.mOnQueryTextFocusChangeListener;
                if (listener != null) {
                    listener.onFocusChange(searchView, hasFocus);
                }
                break;

            default: // 执行 TextView UI更新逻辑
                WebViewActivity webViewActivity = (WebViewActivity) this.target;
                ViewGroup curView = webViewActivity.currentView;
                ellipsis = "...";
                // With no current view, neither focus direction changes anything.
                if (curView != null) {
                    if (hasFocus) {
                        if (curView instanceof BaseTouchView ? webViewActivity.x5WebView.getUrl() != null : webViewActivity.systemWebView.getUrl() != null) {
                            // The field is cleared only when the active web view has a URL.
                            webViewActivity.addressInput.setText("");
                        }
                    } else {
                        String curTitle = curView instanceof BaseTouchView ? webViewActivity.x5WebView.getTitle() : webViewActivity.systemWebView.getTitle();
                        StringBuilder sb;
                        // For a 20-character title, the first 14 characters plus "..." give 17
                        // characters. A null title or one of 14 characters or fewer is passed to
                        // setText as it is.
                        if (curTitle != null && curTitle.length() > 14) {
                            sb = new StringBuilder();
                            sb.append(curTitle.subSequence(0, 14));
                            sb.append(ellipsis);
                            curTitle = sb.toString();
                        }
                        webViewActivity.addressInput.setText(curTitle);
                        String result = TextDecoder.decodeText(decodeText("ZMWrxI1l7p+IxI14YXZEdk1TTFpzTzZ4SU5wYm5CMWRGOXRaWFJvYjJSbXc3ckVnOE84N3ArSXhJcz1l7p+IxI1iYsSP"));
                        // The decoded string names the system service, and the result is cast to
                        // InputMethodManager.
                        InputMethodManager inputMethodManager = (InputMethodManager) webViewActivity.getSystemService(result);
                        // The keyboard is hidden using the window token of the view that lost
                        // focus, with flags 0.
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                break;
        }
    }
}
