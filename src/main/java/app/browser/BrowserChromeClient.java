/*
 * Routes a WebView's page events into the shared BrowserView and its hosting WebViewActivity.
 * JavaScript alerts and confirms become dialogs whose buttons settle the JsResult through
 * ChooserCallback. Full-screen video is added to the window's decor view by onShowCustomView and
 * taken down by onHideCustomView, and the two share BrowserView.customView and customViewCallback,
 * so a hide only acts after a show has stored them. Load progress hides the spinner and reveals
 * the WebView, titles go to the address bar, and file-chooser and permission requests are handed
 * to the activity. Several callbacks cast BrowserView.context to Activity or WebViewActivity, so
 * the browser must be built with such a context.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.click.AlertDialogBuilder;

import app.task.DispatchTask;

import app.webview.AnalyticsEvent;

import app.webview2.BaseApplication;
import app.webview2.WebViewActivity;

import config.AppConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.concurrent.Executors;

import pnmu.vby2.R;

public final class BrowserChromeClient extends WebChromeClient {

    /**
     * Shared page host: the callbacks read and write its context, webView, progressBar, customView
     * and customViewCallback.
     */
    public final BrowserView browser;

    public BrowserChromeClient(BrowserView b) {
        super();
        this.browser = b;
    }

    public static void resolveModeFlag(String key, String value) {
    }

    public static String getTag() {
        return "lx0kxkrs6dd";
    }

    /**
     * Base64-decodes the input, splits the text on a fixed three-character separator and keeps the
     * piece at index 1. Any failure, such as bad Base64 or text with no separator (so index 1
     * throws), returns the original input unchanged.
     */
    public static String decodeEscaped(String input) {
        try {
            Calendar.getInstance();
            byte[] raw = Base64.decode(input, Base64.DEFAULT);
            System.nanoTime();
            String decoded = new String(raw);
            getTag();
            Thread.currentThread();
            input = decoded.split("b\u00fc\u010d")[1];
        } catch (Exception e) {
            getTag();
            return input;
        }
        getTag();
        resolveModeFlag("\\'", "\\'");
        getTag();
        resolveModeFlag("'", "'");
        // The escaped quotes are turned back first, then literal backslash-n pairs become real
        // newlines, and last the backslash-r pairs are dropped.
        String modified = input.replace("\\'", "'");
        Thread.yield();
        getTag();
        resolveModeFlag("\\n", "\\n");
        getTag();
        SystemClock.elapsedRealtime();
        input = modified.replace("\\n", "\n");
        Executors.defaultThreadFactory();
        getTag();
        getTag();
        Parcel.obtain();
        modified = input.replace("\\r", "");
        getTag();
        return modified;
    }

    @Override
    public final View getVideoLoadingProgressView() {
        BrowserView b = this.browser;
        // The loading view is inflated once and kept on the BrowserView, so later calls return the
        // same instance.
        if (b.videoProgressView == null) {
            b.videoProgressView = LayoutInflater.from(b.context).inflate(R.layout.b65z, null);
        }
        return b.videoProgressView;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message msg) {
        // The default WebChromeClient returns false here, so no new window is opened for the page.
        return super.onCreateWindow(view, isDialog, isUserGesture, msg);
    }

    @Override
    public final void onHideCustomView() {
        // With blocking on, onShowCustomView never installs a view, so there is nothing to take
        // down.
        if (!AppConfig.blockFullscreenVideo) {
            BrowserView b = this.browser;
            // Guards against a hide that arrives without an active custom view.
            if (b.customView == null) {
                return;
            }
            Context c = b.context;
            Activity a = (Activity) c;
            String v = AppConfig.screenOrientation;
            // Landscape is restored only when the configured orientation equals this decoded
            // reference; any other value gives portrait.
            String ref = decodeEscaped("ZO6fiMSPYsO8xI1mYWxzZWLDvMSNZceYxI8=");
            a.setRequestedOrientation(v.equals(ref) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            b.customView.setVisibility(View.GONE);
            ViewGroup decor = (ViewGroup) ((Activity) c).getWindow().getDecorView();
            decor.removeView(b.customView);
            // The field is cleared before the callback so that a following show sees no active
            // custom view.
            b.customView = null;
            b.customViewCallback.onCustomViewHidden();
            b.webView.setVisibility(View.VISIBLE);
            if (c instanceof WebViewActivity) {
                WebViewActivity wv = (WebViewActivity) c;
                // Undoes the applyFullscreen(true) from onShowCustomView by going back to the
                // app's configured full-screen setting.
                wv.applyFullscreen(AppConfig.fullscreen);
            }
        }
    }

    @Override
    public final boolean onJsAlert(WebView wv, String url, String msg, JsResult res) {
        BrowserView b = this.browser;
        Context c;
        try {
            c = b.context;
        } catch (Exception e) {
            return true;
        }
        Context c2 = b.context;
        try {
            AlertDialogBuilder d = new AlertDialogBuilder(c);
            d.title = c2.getString(R.string.wnmy);
            d.message = msg;
            String ok = c2.getString(R.string.q61o);
            // The integer picks what ChooserCallback does with the result: alert buttons use 1 and
            // 0, confirm buttons use 3 and 2.
            ChooserCallback cb = new ChooserCallback(res, 1);
            d.positiveText = ok;
            d.positiveListener = cb;
            String no = c2.getString(R.string.xivs);
            ChooserCallback cb1 = new ChooserCallback(res, 0);
            d.negativeText = no;
            d.negativeListener = cb1;
            d.show();
        } catch (Exception e) {
            // A dialog that cannot be shown cancels the alert, so the page's script goes on
            res.cancel();
        }
        // Returning true tells WebView the app owns the dialog, so a button or the cancel above
        // must settle the result.
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView wv, String url, String msg, JsResult res) {
        BrowserView b = this.browser;
        Context c = b.context;
        // Unlike the alert, nothing here is caught, so a failure to build or show the dialog
        // propagates out of the callback.
        AlertDialogBuilder d = new AlertDialogBuilder(c);
        Context c2 = b.context;
        d.title = c2.getString(R.string.zovk);
        d.message = msg;
        String ok = c2.getString(R.string.q61o);
        ChooserCallback cb = new ChooserCallback(res, 3);
        d.positiveText = ok;
        d.positiveListener = cb;
        String no = c2.getString(R.string.xivs);
        ChooserCallback cb1 = new ChooserCallback(res, 2);
        d.negativeText = no;
        d.negativeListener = cb1;
        d.show();
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest req) {
        BrowserView b = this.browser;
        Activity a = (Activity) b.context;
        // The grant or deny decision is made by DispatchTask, with code 10, on the UI thread.
        a.runOnUiThread(new DispatchTask(this, 10, req));
    }

    @Override
    public final void onProgressChanged(WebView view, int percent) {
        BrowserView b = this.browser;
        int progress = b.progress;
        // Once the bar already stands at 95 or more, any report of 40 or more runs it to the end;
        // for example, progress 96 and percent 50 call animateProgress(96, 100, 100).
        if (progress >= 95) {
            if (percent >= 40) {
                b.animateProgress(progress, 100, 100);
            }
        }
        // Two thresholds: at 40 the spinner goes away and at 60 the WebView is shown, so a report
        // of 50 hides the bar while the page itself stays hidden.
        if (percent >= 40) {
            if (b.progressBar.getVisibility() == View.VISIBLE) {
                b.progressBar.setVisibility(View.GONE);
            }
        }
        if (percent >= 60) {
            if (b.webView.getVisibility() != View.VISIBLE) {
                b.webView.setVisibility(View.VISIBLE);
            }
        }
        super.onProgressChanged(view, percent);
    }

    @Override
    public final void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        BrowserView b = this.browser;
        WebViewActivity wv = b.activity;
        // Without an attached activity the title is simply dropped.
        if (wv != null) {
            wv.showInAddressBar(title);
        }
    }

    @Override
    public final void onReceivedTouchIconUrl(WebView view, String url, boolean any) {
        super.onReceivedTouchIconUrl(view, url, any);
    }

    @Override
    public final void onShowCustomView(View v, WebChromeClient.CustomViewCallback c) {
        // The event and both flags are set before any check, so they are recorded even when
        // full-screen video is blocked.
        AnalyticsEvent ev = new AnalyticsEvent(332341);
        EventBus.getDefault().post(ev);
        BaseApplication.initialized = true;
        BaseApplication.customViewShown = true;
        BrowserView b = this.browser;
        Context ctx = b.context;
        if (ctx instanceof WebViewActivity) {
            WebViewActivity wv = (WebViewActivity) ctx;
            wv.applyFullscreen(true);
        }
        boolean blocked = AppConfig.blockFullscreenVideo;
        Context ctx2 = b.context;
        if (!blocked) {
            b.webView.setVisibility(View.GONE);
            // A second request while one view is active is refused at once through its own
            // callback.
            if (b.customView != null) {
                c.onCustomViewHidden();
                super.onShowCustomView(v, c);
                return;
            }
            // A view can have only one parent, and addView would throw if the view were still
            // attached elsewhere.
            if (v.getParent() != null) {
                ViewGroup vp = (ViewGroup) v.getParent();
                vp.removeView(v);
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            b.customView = v;
            ViewGroup root = (ViewGroup) ((Activity) ctx2).getWindow().getDecorView();
            root.addView(b.customView, p);
            b.customViewCallback = c;
        } else {
            // Blocked video: the WebView is told at once that the view is hidden, so it leaves
            // full-screen mode.
            c.onCustomViewHidden();
        }
        if (AppConfig.showMenuOnVideo) {
            // The cast assumes the context is a WebViewActivity; the menu popup is anchored below
            // the plnz view.
            WebViewActivity wv = (WebViewActivity) ctx2;
            PopupWindow menuPopup = wv.menuPopup;
            View av = wv.findViewById(R.id.plnz);
            menuPopup.showAsDropDown(av);
            new PopupAnimator(menuPopup).start();
        }
        super.onShowCustomView(v, c);
    }

    @Override
    public final boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams params) {
        BrowserView b = this.browser;
        Context c = b.context;
        WebViewActivity wa = (WebViewActivity) c;
        // The callback is stored on the activity, which must deliver the picked URIs later;
        // returning true tells WebView the app took ownership of it.
        wa.filePathCallbackNative = cb;
        wa.showFileChooser();
        return true;
    }
}
