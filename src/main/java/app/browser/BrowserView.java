/*
 * Sets up a web view, its progress bar and its host activity for page browsing. The constructor
 * registers a JavaScript bridge, then applies font zoom, general settings, storage paths and local
 * options in that order, focuses the view, prepares the progress bar and finally attaches the
 * client handlers. Font zoom is shared through AppConfig static fields and a SharedPreferences
 * file that is opened lazily. animateProgress runs a ValueAnimator whose listeners receive this
 * object, and it keeps at most one running animation. decodeText unwraps Base64 strings that carry
 * a marker-delimited payload.
 */
package app.browser;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import app.webview2.BaseApplication;
import app.webview2.TextDecoder;
import app.webview2.WebViewActivity;
import app.web.SwipeWebView;

import config.AppConfig;

import app.click.WebClientHandler;

public final class BrowserView {

    public final WebViewActivity activity;
    public final SwipeWebView webView;

    // 当前进度值
    public int progress = 0;
    public WebSettings settings;
    public final ProgressBar progressBar;
    public final Context context;


    public ValueAnimator progressAnimator;

    // 用于显示视频
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public View videoProgressView;


    /**
     * Both clients receive this object before any field is assigned, so they must not read its
     * fields while being constructed; they are attached to the view only at the end, after all
     * settings are applied.
     */
    public BrowserView(WebViewActivity activity, SwipeWebView webView, ProgressBar progressBar, WebViewActivity context) {
        WebClientHandler webViewClient = new WebClientHandler(1, this);
        BrowserChromeClient chromeClient = new BrowserChromeClient(this);

        this.activity = activity;
        this.webView = webView;
        this.progressBar = progressBar;
        this.context = context;

        // settings must be assigned here, before initFontSize, because initFontSize writes the
        // zoom through this.settings.
        this.settings = this.webView.getSettings();
        JsBridge jsBridge = new JsBridge(this);
        // The bridge name is produced at runtime by running decodeText and then
        // TextDecoder.decodeText over the stored string.
        webView.addJavascriptInterface(jsBridge, // js桥接类
                TextDecoder.decodeText(decodeText("x5bDucSJZMO5xIlZV2JFZzJiRHVzU0RhbUYyWVY5dlltcG13N3JFZzhlY3g1akVndz09ZMO5xInHmMecxIs=")));// js桥接名称

        this.settings.setBlockNetworkImage(false);

        // 初始化字体
        initFontSize(webView);

        // 设置Setting
        initSettings(webView);

        // 初始化数据库
        initDatabase(webView);

        initLocalConfig();

        webView.setEnabled(true);
        webView.requestFocus();
        webView.requestFocus(View.FOCUS_DOWN);
        webView.requestFocusFromTouch();

        // 设置进度条
        initProgressBar(progressBar);

        // 设置WebViewClient
        webView.setWebViewClient(webViewClient);

        // 设置WebChromeClient
        webView.setWebChromeClient(chromeClient);

    }

    // 初始化字体
    public void initFontSize(SwipeWebView wv) {
        // 读取保存的字体缩放，低于50时重置为100并保存
        Context appContext = BaseApplication.instance;
        // BaseApplication.instance must already exist; without it the preferences cannot be opened
        // and an IllegalStateException is thrown.
        if (appContext == null) {
            throw new IllegalStateException();
        }
        int savedZoom = AppConfig.textZoom;
        // The preferences object is created only once and then reused through the static AppConfig
        // field.
        if (AppConfig.preferences == null) {
            AppConfig.preferences = appContext.getSharedPreferences("spn", Context.MODE_MULTI_PROCESS);
        }
        // The key "ts" falls back to the current AppConfig.textZoom when nothing has been stored
        // yet.
        AppConfig.textZoom = AppConfig.preferences.getInt("ts", savedZoom);
        // For example, a stored value of 30 becomes 100 and is written back, while a stored 50 is
        // kept as it is.
        if (AppConfig.textZoom < 50) {
            AppConfig.textZoom = 100;
            Context resetContext = BaseApplication.instance;
            if (resetContext == null) {
                throw new IllegalStateException();
            }
            int resetZoom = AppConfig.textZoom;
            if (AppConfig.preferences == null) {
                AppConfig.preferences = resetContext.getSharedPreferences("spn", Context.MODE_MULTI_PROCESS);
            }
            // commit writes synchronously, so the corrected value is on disk before the zoom is
            // applied below.
            AppConfig.preferences.edit().putInt("ts", resetZoom).commit();
        }
        // 设置字体大小
        this.settings.setTextZoom(AppConfig.textZoom);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initSettings(SwipeWebView wv) {

        WebSettings webSettings = webView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        // 通过js打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置允许访问文件数据
        webSettings.setAllowFileAccess(true);


        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        //将图片调整到合适webview的大小
        webSettings.setUseWideViewPort(true);
        // 不允许开多窗口
        webSettings.setSupportMultipleWindows(false);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        // 设置UserAgent
        if (!"".equals(AppConfig.userAgent)) {
            webSettings.setUserAgentString(AppConfig.userAgent);
        }

        // 设置缓存

        if (AppConfig.cacheEnabled) {
            // The cacheEnabled flag selects between normal cache use and always fetching from the
            // network.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }


        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    }

    @SuppressLint("JavascriptInterface")
    public void initDatabase(SwipeWebView wv) {
        // getDir creates the named app-private directory if it is missing and returns it; only
        // databasePath is handed to the settings.
        WebSettings webSettings = wv.getSettings();
        // 创建缓存目录
        String cacheDirPath = wv.getContext().getApplicationContext()
                .getDir(TextDecoder.decodeText(decodeText("w7lixItkw7nEiXc3ekR2TVNGWnNPNnhJTmpZV05vWldiRHVzU0R4NWJEdXNTRmTDucSJ7p+IxavEjQ==")), Context.MODE_MULTI_PROCESS)
                .getPath();
        String databasePath = wv.getContext()
                .getDir(TextDecoder.decodeText(decodeText("x5Tun4jEjWTDucSJdzdsa3hJZG13N3JFZzJSaGRHRmlZWE5sWnNPNnhJTmx4NWpFaHc9PWTDucSJx5THmMSP")), Context.MODE_MULTI_PROCESS).getPath();
        webSettings.setDatabasePath(databasePath);

        // With this mode, a secure page never loads insecure subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    public void initLocalConfig() {
        WebSettings webSettings = webView.getSettings();

        // 自动加载图片
        settings.setLoadsImagesAutomatically(true);

        // 优先渲染显示
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    /**
     * The 0–100 range matches the progress values the chrome client reports and the final target
     * of 100 used in animateProgress.
     */
    public void initProgressBar(ProgressBar progressBar) {
        // 设置进度条
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setBackgroundColor(Color.rgb(86, 146, 165));
        progressBar.setPadding(-5, 0, -5, 0);
        progressBar.setSecondaryProgress(0);

    }


    /**
     * 执行动画
     *
     * @param from     初始值
     * @param to       最终值
     * @param duration 动画时长
     */
    public final void animateProgress(int from, int to, int duration) {
        // 关闭Progress监听
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // Update listeners are removed first so the cancelled run stops pushing values; its
            // other listener still gets the cancel and end callbacks that ValueAnimator sends.
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
        }
        // 开启新的动画
        progressAnimator = ValueAnimator.ofInt(from, to);
        progressAnimator.addUpdateListener(new ProgressUpdater(0, this));
        progressAnimator.addListener(new ProgressListener(0, this));
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

    }

    /**
     * Decodes the Base64 text with the platform default charset, splits it on a three-character
     * marker and keeps the second piece, so "A<marker>B<marker>C" yields "B". Bad Base64 or a
     * missing marker throws, and in that case the input is returned unchanged. The piece then has
     * escaped quotes and newlines turned into real characters, and literal "\r" sequences are
     * removed.
     */
    public static String decodeText(String text) {
        String strRet;
        try {
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            String strSrc = new String(bytes);
            strRet = strSrc.split("d\u00f9\u0109")[1];
        } catch (Exception e) {
            return text;
        }
        strRet = strRet.replace("\\'", "'");
        strRet = strRet.replace("\\n", "\n");
        strRet = strRet.replace("\\r", "");
        return strRet;
    }
}
