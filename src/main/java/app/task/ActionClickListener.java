/*
 * Runs one of four actions on click, chosen by an integer mode fixed at construction. Mode 0
 * dispatches a DispatchTarget. Mode 1 forwards a menu selection from a PopupWindowHolder to its
 * window callback. Mode 2 starts a RequestBuilder and swaps the enabled state of a
 * WebViewActivity's start and stop buttons. Any other mode copies an EditText's text to the
 * clipboard and shows a toast. The two Object fields are cast back to the types each branch needs,
 * so the mode must match the objects given to the constructor.
 */
package app.task;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.Executors;

import app.action.DispatchTarget;
import app.click.DownloadProgressListener;
import app.menu.MenuItemData;
import app.request.RequestBuilder;
import app.webview2.TextDecoder;
import app.webview2.WebViewActivity;

/**
 * 这是一个通用的点击事件监听器。
 * 它使用 'mode' 来决定在 onClick 事件触发时执行哪种操作。
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Modes 0, 1 and 2 have their own branches in onClick, and every other value falls to the
     * clipboard copy. The PopupWindowHolder constructor sets 1, the Activity/EditText constructor
     * sets 3, and the generic constructor takes the caller's value.
     */
    public final int mode;
    public final Object host; // 用于存储外部对象的引用（PopupWindowHolder、WebViewActivity、EditText 等）
    public final Object payload; // 用于存储 Activity、菜单项等其他输入数据

    /**
     * Mode 1. The menu item is built here from the holder's view context and title, so the
     * holder's view must already be non-null.
     */
    public ActionClickListener(PopupWindowHolder popupWindowHolder) {
        this.mode = 1;
        this.host = popupWindowHolder;
        this.payload = new MenuItemData(popupWindowHolder.view.getContext(), popupWindowHolder.title);
    }

    /**
     * The caller picks the mode. For 0, payload must be a DispatchTarget. For 2, payload must be a
     * String and callback must be a WebViewActivity.
     */
    public ActionClickListener(KeyEvent.Callback callback, Object payloadObject, int type) {
        this.mode = type;
        this.host = callback;
        this.payload = payloadObject;
    }

    /**
     * Mode 3 has no case of its own and lands in the default branch, which reads payload as the
     * Activity and host as the EditText.
     */
    public ActionClickListener(Activity activity, EditText editText) {
        this.mode = 3;
        this.host = editText;
        this.payload = activity;
    }

    @Override
    public final void onClick(View view) {
        Window.Callback windowCallback;
        switch (this.mode) {
            case 0: // DispatchTarget
                DispatchTarget dispatchTarget = (DispatchTarget) this.payload;
                dispatchTarget.dispatch();
                break;

            case 1: // PopupWindowHolder
                PopupWindowHolder holder = (PopupWindowHolder) this.host;
                windowCallback = holder.windowCallback;
                // The selection is forwarded only when a callback exists and the holder's menu is
                // prepared; otherwise the click does nothing.
                if (windowCallback != null && holder.menuPrepared) {
                    windowCallback.onMenuItemSelected(0, (MenuItemData) this.payload);
                }
                break;

            case 2: // 启动请求并切换按钮状态
                // The payload string is the builder's constructor argument, and a new builder is
                // created on every click.
                RequestBuilder requestBuilder = new RequestBuilder((String) this.payload);
                requestBuilder.message = TextDecoder.decodeText(decodeText(""));
                requestBuilder.enabled = true;
                requestBuilder.content = null;
                requestBuilder.duration = 300;
                requestBuilder.config.animation.duration = 400;
                // The progress listener receives this click listener as its argument.
                requestBuilder.listener = new DownloadProgressListener(this); // this 就是这个 ActionClickListener

                // 已启动过的请求不能再次启动
                if (requestBuilder.started) {
                    String errorMessage = TextDecoder.decodeText(decodeText(""));
                    throw new IllegalStateException(errorMessage);
                }

                requestBuilder.start();
                WebViewActivity activity = (WebViewActivity) this.host;
                // After the request starts, start is disabled and stop enabled, so the same button
                // cannot start another request until something re-enables it.
                activity.startButton.setEnabled(false);

                activity.stopButton.setEnabled(true);
                break;

            default: // EditText 复制功能
                Activity ownerActivity = (Activity) this.payload;
                // The system service name comes from the decoded text, and the result is cast to
                // ClipboardManager.
                ClipboardManager clipboardManager = (ClipboardManager) ownerActivity.getSystemService(TextDecoder.decodeText(decodeText("")));
                EditText editText = (EditText) this.host;
                // The EditText's text is used both as the clip label and as the copied content.
                ClipData clipData = ClipData.newPlainText(editText.getText(), editText.getText());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(ownerActivity, TextDecoder.decodeText(decodeText("")), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Empty body, so calls to it have no effect.
     */
    public static void trace(String methodName, String essentialName) { }

    public static String emptyString() {
        return "";
    }

    /**
     * Base64-decodes the input and builds a string with the platform default charset. It splits
     * that string on the empty regex and keeps element 1, then replaces escaped quotes. Any
     * exception thrown along the way, such as invalid Base64 or too few split parts, returns the
     * input unchanged.
     */
    public static String decodeText(String input) {
        String result;
        try {
            // 模拟一些无用的操作
            Locale.getDefault();
            byte[] data = Base64.decode(input, Base64.DEFAULT);
            SystemClock.elapsedRealtime();
            final String text = new String(data);
            emptyString();
            VelocityTracker.obtain();
            String[] parts = text.split("");
            Locale.getDefault();
            result = parts[1];
        } catch (Exception e) {
            emptyString();
            return input;
        }
        // 后续无用操作
        ViewConfiguration.getPressedStateDuration();
        emptyString();
        trace("\\'", "\\'");
        emptyString();
        trace("'", "'");
        // Turns each backslash-quote pair into a plain single quote.
        result = result.replace("\\'", "'");
        Executors.defaultThreadFactory();
        emptyString();
        trace("", "");
        emptyString();
        trace("\n", "\n");
        result = result.replace("", "\n");
        emptyString();
        trace("", "");
        emptyString();
        trace("", "");
        result = result.replace("", "");
        emptyString();
        return result;
    }
}
