/*
 * Drives a BrowserView from the system web view's page events. A followed link restarts its
 * progress bar and a page start shows the address. A page finish shows the title, reveals the web
 * view and refreshes the back and forward buttons. Every callback casts target to BrowserView,
 * whatever the mode.
 */
package app.click;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.browser.BrowserView;
import app.webview2.WebViewActivity;

/**
 * The system engine's web view client; mode 1 serves a {@link BrowserView}.
 */
public final class WebClientHandler extends WebViewClient {

    public final int mode;
    public final Object target;

    public WebClientHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // the page loads inside the web view: restart the progress bar
        BrowserView b = (BrowserView) target;
        b.progress = 0;
        b.progressBar.setProgress(0);
        b.progressBar.setVisibility(View.VISIBLE);
        // Animates toward 95 rather than 100, so ProgressListener does not hide the bar before the
        // page has finished.
        b.animateProgress(0, 95, 400);
        // False lets the web view load the link itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        WebViewActivity activity = ((BrowserView) target).activity;
        if (activity != null) activity.showInAddressBar(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        BrowserView b = (BrowserView) target;
        b.progressBar.setVisibility(View.GONE);
        b.webView.setVisibility(View.VISIBLE);
        if (b.activity != null) {
            b.activity.showInAddressBar(view.getTitle());
            b.activity.updateNavButtons();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A page with a certificate error is not loaded.
        handler.cancel();
    }
}
