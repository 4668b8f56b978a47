/*
 * Extends the SDK's WebChromeClient to route page events into a WebViewConfigurator and its host
 * activity. Titles go to the address bar, and load progress controls the progress bar and the
 * view's visibility. Fullscreen video is placed into the window's decor view, and JavaScript
 * alerts, confirms and geolocation prompts become AlertDialogBuilder dialogs. File-chooser
 * requests are passed to the activity. State is shared through the browser's fields (customView,
 * customViewCallback, videoContainer, progress) and AppConfig static flags. onShowCustomView
 * stores the video view and its callback, and onHideCustomView removes and clears them, so the two
 * calls must pair.
 */
package app.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.greenrobot.eventbus.EventBus;

import app.webview2.BaseApplication;
import app.webview2.TextDecoder;
import app.webview2.WebViewActivity;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.webapp.R;

import config.AppConfig;

import app.webview.AnalyticsEvent;

import java.net.URL;

import app.task.DispatchTask;

import app.click.AlertDialogBuilder;

// WebChromeClient中会调用的一些方法
public final class ChromeClient extends WebChromeClient{
    /**
     * WebViewConfigurator对象
     */
    public final WebViewConfigurator browser;


    public ChromeClient(WebViewConfigurator browser) {
        super();
        this.browser = browser;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The loading view is inflated on first request, cached on the browser and returned on
        // every later call.
        if (browser.videoContainer == null) {
            LayoutInflater inflater = LayoutInflater.from(browser.context);
            browser.videoContainer = inflater.inflate(R.layout.b65z, null);
        }
        return browser.videoContainer;
    }
    /**
     * 获取当前网页的标题
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // 这里获取页面标题
        WebViewActivity activity =browser.host;
        if (activity != null) {
            activity.showInAddressBar(title);
        }

    }
    /**
     * 获取webview加载的ICO对象
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }


    @SuppressLint("NewApi")
    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
    }


    /**
     * WebView的进度改变
     *
     * @param view
     * @param newProgress
     */
    @Override
    public void onProgressChanged(WebView view, final int newProgress) {
        // For example, with a stored progress of 96 and a reported 45, the bar animates from 96 to
        // 100 in 100 ms. The bar is hidden from 40 onward, and the web view is shown from 60
        // onward. Each qualifying callback restarts the animation, because animateProgress cancels
        // any running one.
        int progress = browser.progress;
        if (progress >= 95 && newProgress >= 40) {
            browser.animateProgress(progress, 100, 100);
        }
        if (newProgress >= 40 && browser.progressBar.getVisibility() == View.VISIBLE) {
            browser.progressBar.setVisibility(View.GONE);
        }
        if (newProgress >= 60 && browser.webView.getVisibility() != View.VISIBLE) {
            browser.webView.setVisibility(View.VISIBLE);

        }


        super.onProgressChanged(view, newProgress);
    }
    /**
     * 显示视频时调用
     *
     * @param view
     * @param customViewCallback
     */
    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        // An AnalyticsEvent with a fixed id is posted on the default EventBus, and two static
        // flags are set, before any fullscreen handling takes place.
        AnalyticsEvent event = new AnalyticsEvent(332341);
        EventBus.getDefault().post(event);
        BaseApplication.initialized = true;
        BaseApplication.customViewShown = true;
        Context context = browser.context;
        if(context  instanceof WebViewActivity){
            ((WebViewActivity)context).applyFullscreen(true);
        }

        // When fullscreen video is blocked, the request is refused at once by reporting the custom
        // view as hidden.
        if (AppConfig.blockFullscreenVideo) {
            customViewCallback.onCustomViewHidden();

        } else {
            browser.webView.setVisibility(View.GONE);
            // A second show request while a video view is already displayed is refused rather than
            // stacked.
            if (browser.customView != null) {
                // 已有视频界面在显示，直接取消显示
                customViewCallback.onCustomViewHidden();
                super.onShowCustomView(view, customViewCallback);
                return;
            }
            // A view can have only one parent, so it is detached first; otherwise addView would
            // throw an IllegalStateException.
            if (view.getParent() != null) {
                ViewGroup group = (ViewGroup) view.getParent();
                group.removeView(view);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The view and its callback are kept so that onHideCustomView can remove the view and
            // notify the callback. This branch needs the context to be an Activity.
            browser.customView = view;
            ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(browser.customView,
                    layoutParams);
            browser.customViewCallback = customViewCallback;

        }
        // The menu popup is shown and animated whether the video was accepted or blocked; this
        // needs the context to be a WebViewActivity.
        if (AppConfig.showMenuOnVideo) {
            WebViewActivity activity = (WebViewActivity) context;
            PopupWindow menuPopup = activity.menuPopup;
            menuPopup.showAsDropDown(activity.findViewById(R.id.plnz));
            new PopupAnimator(menuPopup).start();

        }
        super.onShowCustomView(view, customViewCallback);

    }

    /**
     * 在视频界面被隐藏时调用
     */
    @Override
    public void onHideCustomView() {
        // When fullscreen video is blocked, no custom view was ever added, so there is nothing to
        // undo.
        if (!AppConfig.blockFullscreenVideo) {
            // Without a stored view there is nothing to remove; customViewCallback is assigned
            // together with customView, so past this check it is set.
            if ((browser.customView == null)) {
                return;
            }
            // Restore the orientation.
            ((Activity) browser.context).setRequestedOrientation(
                    AppConfig.screenOrientation.equals(decodeText("")) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Hide the custom view.
            browser.customView.setVisibility(View.GONE);
            // Remove the custom view from its container.
            ((ViewGroup) ((Activity) browser.context).getWindow().getDecorView()).removeView(browser.customView);
            // Clearing the field lets the next onShowCustomView pass its duplicate check.
            browser.customView = null;
            browser.customViewCallback.onCustomViewHidden();
            // Show the content view.
            browser.webView.setVisibility(View.VISIBLE);
            // The window returns to the fullscreen state given by AppConfig.fullscreen instead of
            // staying in video fullscreen.
            if (browser.context instanceof WebViewActivity) {
                ((WebViewActivity) browser.context).applyFullscreen(AppConfig.fullscreen);
            }
        }
    }


    /**
     * Any exception while decoding or splitting returns the input text unchanged.
     */
    public static String decodeText(String text) {
        String strRet;
        try{
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            String strSrc = new String(bytes);
            String[] strings = strSrc.split("");
            strRet = strings[1];
        }catch (Exception e){
            return text;
        }
        strRet = strRet.replace("\\'", "'");
        strRet = strRet.replace("", "\n");
        strRet = strRet.replace("", "");
        return strRet;
    }

    /**
     * JS 提示框
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        try {
                Context context = browser.context;
                // Both buttons get a JsResultHandler bound to the same result, and the two
                // handlers differ only in their integer argument.
                AlertDialogBuilder builder = new AlertDialogBuilder(
                        context);
                builder.title = context.getString(R.string.wnmy);
                builder.message = message;
                builder.positiveText = context.getString(R.string.q61o);
                builder.positiveListener = new JsResultHandler(result, 1);
                builder.negativeText = context.getString(R.string.xivs);
                builder.negativeListener = new JsResultHandler(result, 0);
                builder.show();

        } catch (Exception e) {
            // no dialog can be shown: the page's script goes on
            result.cancel();
        }

        // Returning true tells the view that the app handles the dialog, so the result must later
        // be confirmed or cancelled by a handler or by the catch block.
        return true;
    }

    /**
     * JS确认框
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Unlike onJsAlert, this method has no try/catch, so a failure while building or showing
        // the dialog propagates to the caller.
        AlertDialogBuilder builder = new AlertDialogBuilder(
                browser.context);
        builder.title = browser.context.getString(R.string.zovk);
        builder.message = message;
        builder.positiveText = browser.context.getString(R.string.q61o);
        builder.positiveListener = new JsResultHandler(result, 3);
        builder.negativeText = browser.context.getString(R.string.xivs);
        builder.negativeListener = new JsResultHandler(result, 2);
        builder.show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, WebChromeClient.FileChooserParams params) {
        // The callback is stored on the activity, which later delivers the chosen files. Returning
        // true promises that this callback will be answered, and the cast requires a
        // WebViewActivity.
        WebViewActivity activity = (WebViewActivity) browser.context;
        activity.fileChooserCallback = filePathCallback;
        activity.showFileChooser();
        return true;
    }

    /**
     * 打开文件选择
     */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String captureType) {
        ((WebViewActivity)browser.context).filePathCallback = uploadMsg;

        ((WebViewActivity)browser.context).showFileChooser();
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // Window creation is left to the default behaviour; no new window is created here.
        return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);


    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {

        String webAlertInfo = TextDecoder.decodeText(decodeText(""));

        try {
            // A null or malformed page URL makes new URL throw, and the catch below then skips the
            // dialog without any notice.
            String currentHost = (new URL(browser.webView.getUrl())).getHost();
            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(browser.context);
            alertDialogBuilder.title = browser.context.getString(R.string.wnmy);
            alertDialogBuilder.message = webAlertInfo+ currentHost + TextDecoder.decodeText(decodeText(""));
            alertDialogBuilder.positiveText = TextDecoder.decodeText(decodeText(""));
            // The accept handler receives the origin and the SDK callback so that it can grant the
            // permission.
            alertDialogBuilder.positiveListener = new GeolocationCallback(this,callback,origin);
            alertDialogBuilder.negativeText = TextDecoder.decodeText(decodeText(""));
            alertDialogBuilder.negativeListener = new DialogCancelListener(0, this);
            alertDialogBuilder.show();
        } catch (Exception ignored) {}

        // The superclass prompt runs whether or not the dialog was shown.
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
    /**
     * Permission requests are handed, together with this client, to a DispatchTask that runs on
     * the UI thread.
     */
    @TargetApi(21)
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        ((Activity) browser.context).runOnUiThread(new DispatchTask(this,11,request));
    }
}
