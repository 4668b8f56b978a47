/*
 * Sets up an X5 web view, its progress bar and a JavaScript bridge for a browser screen, and
 * animates that progress bar. The constructor builds the view client, chrome client and script
 * bridge around this object, restores the text zoom from shared preferences, applies the web
 * settings, styles the progress bar, and attaches the two clients last. The public fields are the
 * state these collaborators can reach through the object they receive. animateProgress keeps at
 * most one running progress animator, cancelling the previous one before starting a new one.
 */
package app.browser;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;

import app.webview2.BaseApplication;
import app.webview2.TextDecoder;
import app.webview2.WebViewActivity;
import app.web.SwipeTouchView;
import app.click.BrowserViewClient;
import config.AppConfig;

public final class WebViewConfigurator {

    public final WebViewActivity host;
    public final SwipeTouchView webView;
    public final ProgressBar progressBar;
    public final Context context;
    public int progress = 0;
    public View videoContainer;
    public View customView;
    public IX5WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Holds the most recent progress animation; animateProgress replaces it on each call.
     */
    public ValueAnimator progressAnimator;
    /**
     * Taken from the web view at construction and used for image loading and text zoom.
     */
    public WebSettings settings;

    public WebViewConfigurator(WebViewActivity activity, SwipeTouchView webView, ProgressBar progressBar, WebViewActivity context) {
        // Both clients receive this before any field below is assigned, so every final field is
        // still null at that moment; they are attached only at the end of the constructor.
        BrowserViewClient mWebViewClient = new BrowserViewClient(1, this);
        ChromeClient mWebChromeClient = new ChromeClient(this);

        host = activity;
        this.webView = webView;
        this.progressBar = progressBar;
        this.context = context;
        this.settings = webView.getSettings();


        ScriptBridge scriptBridge = new ScriptBridge(this);


        // The bridge's JavaScript name comes from passing a literal through decodeBase64 and
        // TextDecoder.
        webView.addJavascriptInterface(scriptBridge, TextDecoder.decodeText(decodeBase64("")));

        this.settings.setBlockNetworkImage(false);

        // Shared preferences are reached through the application instance, so construction fails
        // with IllegalStateException when it is missing.
        Context ctx = BaseApplication.instance;
        if (ctx == null) throw new IllegalStateException();

        // Starts from the current AppConfig.textZoom as the default, creates the preferences
        // object only on first use, and stores the read value back into AppConfig.
        int savedZoom = AppConfig.textZoom;
        if (AppConfig.preferences == null) {
            AppConfig.preferences = ctx.getSharedPreferences("", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }
        savedZoom = AppConfig.preferences.getInt("", savedZoom);
        AppConfig.textZoom = savedZoom;

        // A saved zoom below 50 is reset to 100 and written back synchronously with commit, so a
        // stored 30 becomes 100 both in memory and in preferences.
        if (savedZoom < 50) {
            AppConfig.textZoom = 100;
            ctx = BaseApplication.instance;
            if (ctx == null) throw new IllegalStateException();
            savedZoom = AppConfig.textZoom;
            if (AppConfig.preferences == null) {
                AppConfig.preferences = ctx.getSharedPreferences("", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            }
            AppConfig.preferences.edit().putInt("", savedZoom).commit();
        }

        this.settings.setTextZoom(AppConfig.textZoom);

        WebSettings webSettings = webView.getSettings();

        // 开启 JavaScript 支持
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);

        String ua = AppConfig.userAgent;
        if(!("").equals(ua)) {
            webSettings.setUserAgentString(AppConfig.userAgent);
        }

        // One flag drives both the HTTP cache mode and the app cache, so turning caching off
        // disables both.
        webSettings.setCacheMode(AppConfig.cacheEnabled ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // 设置插件加载方式
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setAppCacheEnabled(AppConfig.cacheEnabled);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCachePath(webView.getContext().getApplicationContext().getDir(TextDecoder.decodeText(decodeBase64("")), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getPath());
        webSettings.setDatabasePath(webView.getContext().getDir(TextDecoder.decodeText(decodeBase64("")), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getPath());

        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);


        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Extension-only options are passed through invokeMiscMethod when the X5 extension is
        // present; both the method name and the keys come from decoded literals.
        if (webView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            data.putBoolean(TextDecoder.decodeText(decodeBase64("")), true);
            data.putBoolean(TextDecoder.decodeText(decodeBase64("")), false);
            data.putInt(TextDecoder.decodeText(decodeBase64("")), 1);
            webView.getX5WebViewExtension().invokeMiscMethod(TextDecoder.decodeText(decodeBase64("")), data);
        }
        IX5WebViewExtension ex = webView.getX5WebViewExtension();
        if (ex != null) {
            ex.setScrollBarFadingEnabled(false);
        }
        // Enabling the view and requesting focus several ways lets it take key and touch input at
        // once.
        webView.setEnabled(true);
        webView.requestFocus();
        webView.requestFocus(View.FOCUS_DOWN);
        webView.requestFocusFromTouch();

        // The bar runs from 0 to 100 with a fixed teal background; the negative side padding
        // widens its drawn area past its bounds.
        int newColor = Color.rgb(86, 146, 165);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setBackgroundColor(newColor);
        progressBar.setPadding(-5, 0, -5, 0);
        progressBar.setSecondaryProgress(0);

        // The clients are attached only after every setting above has been applied.
        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);
    }

    // Decodes a Base64-wrapped string; returns the input unchanged if it cannot be decoded.
    public static String decodeBase64(String encoded) {
        // Any exception, such as malformed Base64 or a split giving fewer than two pieces, returns
        // the input unchanged.
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // The bytes are turned into text with the platform default charset.
            String decoded = new String(bytes);
            String contentPart = decoded.split("")[1];
            // Turns escaped single quotes back into plain ones before the remaining replacements.
            String fix1 = contentPart.replace("\\'", "'");
            String fix2 = fix1.replace("", "\n");
            String fix3 = fix2.replace("", "");

            return fix3;
        } catch (Exception e) {
            return encoded;
        }
    }


    /**
     * ValueAnimator.ofInt animates from its first argument to its second, so the value moves from
     * target toward current, whatever the parameter names suggest; duration is in milliseconds.
     */
    public final void animateProgress(int target, int current, int duration) {
        // Update listeners are removed before cancel so the old animation stops pushing values,
        // while cancel still notifies its ProgressListener.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
        }

        // Both listeners receive this object and are attached to the new animator, which eases to
        // a stop with a DecelerateInterpolator.
        progressAnimator = ValueAnimator.ofInt(target, current);
        progressAnimator.addUpdateListener(new ProgressUpdater(1, this));
        progressAnimator.addListener(new ProgressListener(1, this));
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

}
