/*
 * Builds both web views, picks the one whose engine is live, and sends addresses, back and
 * forward, downloads and scan results to that view. Page clients call back into showInAddressBar
 * and updateNavButtons. A download address arms the start button, and the shared RequestManager
 * lets stop cancel the running download. Uploads go through one system file picker whose result
 * goes to whichever of three stored callbacks a page set. Scanned text arrives over EventBus while
 * the activity is registered, between onCreate and onDestroy.
 */
package app.webview2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.action.DispatchTarget;
import app.browser.BrowserView;
import app.browser.WebViewConfigurator;
import app.click.BrowserViewClient;
import app.click.X5ExtensionBridge;
import app.flash.activity.FlashlightActivity;
import app.request.RequestManagerHolder;
import app.task.ActionClickListener;
import app.task.PopupWindowHolder;
import app.task.SearchFocusListener;
import app.web.SwipeTouchView;
import app.web.SwipeWebView;
import app.webview.AnalyticsEvent;
import app.webview.ConfigUtil;
import config.AppConfig;
import pnmu.vby2.R;

/**
 * The app's main screen: one page over the X5 engine or the system engine, with an address bar,
 * navigation buttons, a menu and a download bar.
 */
public class WebViewActivity extends Activity {

    /**
     * The request code that pairs showFileChooser with onActivityResult; results with other codes
     * are ignored there.
     */
    public static final int FILE_REQUEST = 1;

    /**
     * Points at this activity once onCreate has run.
     */
    public WebViewActivity activity;
    public SwipeTouchView x5WebView;
    public SwipeWebView systemWebView;
    public ViewGroup currentView;
    public ProgressBar progressBar;
    public EditText addressInput;
    public Button backButton;
    public Button forwardButton;
    public Button startButton;
    public Button stopButton;
    public PopupWindow menuPopup;
    public Handler messageHandler;

    /**
     * Upload callbacks for the system engine, the X5 engine's multi-file form and its single-file
     * form. Each is answered once and then cleared.
     */
    public android.webkit.ValueCallback<Uri[]> filePathCallbackNative;
    public com.tencent.smtt.sdk.ValueCallback<Uri[]> fileChooserCallback;
    public com.tencent.smtt.sdk.ValueCallback<Uri> filePathCallback;

    public WebViewConfigurator x5Browser;
    public BrowserView systemBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        activity = this;
        // Read by the swipe views' edge check, so it is set before any view is found or loaded.
        ConfigUtil.screenWidth = getResources().getDisplayMetrics().widthPixels;

        progressBar = findViewById(R.id.progress_bar);
        x5WebView = findViewById(R.id.x5_web_view);
        systemWebView = findViewById(R.id.system_web_view);
        addressInput = findViewById(R.id.address_input);
        backButton = findViewById(R.id.back_button);
        forwardButton = findViewById(R.id.forward_button);
        startButton = findViewById(R.id.start_button);
        stopButton = findViewById(R.id.stop_button);

        // Both wrappers drive the one progress bar; only the current view loads pages.
        x5Browser = new WebViewConfigurator(this, x5WebView, progressBar, this);
        systemBrowser = new BrowserView(this, systemWebView, progressBar, this);
        x5WebView.addJavascriptInterface(new X5ExtensionBridge(this), "X5Extension");
        // the own pages' client takes the top bar's colour from the rendered page
        x5WebView.setDrawingCacheEnabled(true);
        // A live X5 core selects the X5 view; otherwise the system view is used and the other view
        // is hidden. Every later load, back and forward goes to currentView.
        boolean x5 = x5WebView.getIsX5Core();
        currentView = x5 ? x5WebView : systemWebView;
        (x5 ? systemWebView : x5WebView).setVisibility(View.GONE);

        // Acts only on message 0, but returns true and so consumes every message.
        messageHandler = new Handler(Looper.getMainLooper(), message -> {
            // 5 s after a page finished the bar goes, if it still shows
            if (message.what == 0 && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            return true;
        });

        addressInput.setOnFocusChangeListener(new SearchFocusListener(this, 1));
        addressInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's Go action loads; other actions return false and keep their
            // default handling. The text is loaded as typed, with no scheme added.
            if (actionId != EditorInfo.IME_ACTION_GO) {
                return false;
            }
            load(v.getText().toString());
            return true;
        });
        backButton.setOnClickListener(v -> {
            if (currentView == x5WebView) x5WebView.goBack(); else systemWebView.goBack();
            // Re-reads the current engine's history to enable or disable both buttons.
            updateNavButtons();
        });
        forwardButton.setOnClickListener(v -> {
            if (currentView == x5WebView) x5WebView.goForward(); else systemWebView.goForward();
            updateNavButtons();
        });

        // Not kept in a field, because the toolbar's navigation listener holds it. A navigation
        // tap comes back to onMenuItemSelected as the home item.
        new PopupWindowHolder((Toolbar) findViewById(R.id.toolbar), this);

        View menu = getLayoutInflater().inflate(R.layout.menu_popup, null);
        menuPopup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Opens the scanner; its text comes back through onEvent.
        DispatchTarget scan = () -> startActivity(new Intent(this, FlashlightActivity.class));
        menu.findViewById(R.id.menu_scan).setOnClickListener(new ActionClickListener(this, scan, 0));
        menu.findViewById(R.id.menu_copy).setOnClickListener(new ActionClickListener(this, addressInput));
        View menuButton = findViewById(R.id.plnz);
        menuButton.setOnClickListener(v -> menuPopup.showAsDropDown(menuButton));

        // Both engines pass a page's download to showDownload with only its address.
        systemWebView.setDownloadListener((url, userAgent, disposition, mimeType, length) -> showDownload(url));
        x5WebView.setDownloadListener((url, userAgent, disposition, mimeType, length) -> showDownload(url));
        // Cancels the last started request, whatever address it came from.
        stopButton.setOnClickListener(v -> RequestManagerHolder.instance.cancel());

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        Uri data = getIntent().getData();
        // Without a launch address, the X5 view gets its page client and the start page loads.
        // With one, that address loads in the current view and the client is not set here.
        if (data == null) {
            x5WebView.setWebViewClient(new BrowserViewClient(0, this));
            load(AppConfig.startPage);
        } else {
            load(data.toString());
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // A scan's text loads in the current view
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AnalyticsEvent event) {
        if (event.code == 33221) {
            load(event.text);
        }
    }

    /**
     * Loads in the visible engine only; the address is passed on unchecked.
     */
    public void load(String url) {
        if (currentView == x5WebView) {
            x5WebView.loadUrl(url);
        } else {
            systemWebView.loadUrl(url);
        }
    }

    // Shows the text in the address bar, unless the user is typing there
    public void showInAddressBar(String text) {
        // Without this check, a page load would replace text the user is typing.
        if (!addressInput.hasFocus()) {
            addressInput.setText(text);
        }
    }

    public void updateNavButtons() {
        boolean x5 = currentView == x5WebView;
        backButton.setEnabled(x5 ? x5WebView.canGoBack() : systemWebView.canGoBack());
        forwardButton.setEnabled(x5 ? x5WebView.canGoForward() : systemWebView.canGoForward());
    }

    public void showDownload(String url) {
        // Each download offer replaces the start button's listener, so only the latest address can
        // start. The stop button begins disabled.
        startButton.setOnClickListener(new ActionClickListener(this, url, 2));
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            load(AppConfig.startPage);
            return true;
        }
        // Other items go to the default handling.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Adds or clears the window's fullscreen flag, which hides or shows the status bar.
     */
    public void applyFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // Asks for a file for the page's upload
    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any type of file that can be opened as a stream; the chooser has no title.
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_REQUEST) {
            return;
        }
        // A cancelled or empty result gives null, which tells the page that nothing was picked.
        // Only one file is passed, even to the multi-file callbacks.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        Uri[] uris = uri == null ? null : new Uri[]{uri};
        // Each waiting callback gets the answer once and is then cleared, so a later result cannot
        // reach it again. The single-file form takes the Uri rather than an array.
        if (filePathCallbackNative != null) {
            filePathCallbackNative.onReceiveValue(uris);
            filePathCallbackNative = null;
        }
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(uris);
            fileChooserCallback = null;
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uri);
            filePathCallback = null;
        }
    }

    public boolean checkStoragePermission() {
        // Reports the current grant only; it does not ask for the permission.
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAllowedUrl(Activity activity, String url) {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://");
    }

    public static void openExternalIntent(Activity activity, String url) {
        // An address that no installed app handles is dropped without a message.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app takes this address
        }
    }

    public static void launchBrowserChooser(Activity activity, String url) {
        // Wrapping the view intent in a chooser makes the user pick the app each time, even when a
        // default is set.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null));
    }
}
