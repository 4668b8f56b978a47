/*
 * Routes page-loading events from a Tencent X5 web view to one of two hosts, picked by the integer
 * mode fixed at construction: a WebViewActivity (mode 0) or a WebViewConfigurator (other modes).
 * For the activity it decides which URLs stay inside the app, hands the rest to outside apps, and
 * runs configured and built-in scripts once a page finishes. For the configurator it hands URLs
 * with recognised prefixes to an Intent, drives the host's progress bar and reports the page URL
 * and then its title to the host activity's address bar. Each callback casts target to the type
 * its mode expects.
 */
package app.click;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.webview2.TextDecoder;
import app.webview2.WebViewActivity;

import app.browser.WebViewConfigurator;

import config.AppConfig;

import theme.PageColors;

/**
 * Web view client shared by two hosts: mode 0 serves a {@link WebViewActivity},
 * any other mode serves a {@link WebViewConfigurator}.
 */
public final class BrowserViewClient extends WebViewClient {

    /**
     * Callbacks switch either on 0, so every other value means a configurator host, or on 1, so
     * only 1 does; target must match the mode's cast or the callback throws ClassCastException.
     */
    public final int mode;
    public final Object target;

    public BrowserViewClient(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public static String emptyString() {
        return "";
    }

    public static void discard(String first, String second) {
    }

    /**
     * Base64-decodes input, takes one element of the decoded text split into parts, then unescapes
     * quotes; if decoding, splitting or indexing throws, the input itself comes back unchanged.
     */
    public static String decodeText(String input) {
        String payload;
        try {
            Collections.emptySet();
            // Base64.decode throws IllegalArgumentException on bad padding, which the catch turns
            // into returning input.
            byte[] raw = Base64.decode(input, Base64.DEFAULT);

            SystemClock.uptimeMillis();
            // Built with the platform default charset.
            String decoded = new String(raw);

            emptyString();

            SystemClock.uptimeMillis();
            String[] parts = decoded.split("");
            ViewConfiguration.getPressedStateDuration();

            // Throws ArrayIndexOutOfBoundsException when the split gives fewer than two parts,
            // again caught and answered with input.
            payload = parts[1];
        } catch (Exception ex) {
            emptyString();
            return input;
        }

        Looper.getMainLooper();

        emptyString();
        discard("\\'", "\\'");

        emptyString();
        discard("'", "'");

        // Turns each backslash-escaped single quote into a plain single quote.
        payload = payload.replace("\\'", "'");

        System.currentTimeMillis();

        emptyString();

        TimeUnit.values();

        emptyString();
        Executors.defaultThreadFactory();
        payload = payload.replace("", "\n");

        Resources.getSystem();

        emptyString();
        Calendar.getInstance();

        emptyString();
        discard("", "");

        payload = payload.replace("", "");

        emptyString();

        return payload;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (mode) {
            case 0: {
                WebViewActivity activity = (WebViewActivity) target;
                // The allow check gets the lowercased URL; a disallowed URL goes to
                // openExternalIntent and the method returns true so the web view loads nothing.
                if (WebViewActivity.isAllowedUrl(activity, url.toLowerCase())) {
                    boolean shouldOpenChooser = false;
                    String internalDomains = AppConfig.internalDomains;
                    // An empty domain list means every allowed URL loads inside the web view.
                    if (!internalDomains.equals("")) {
                        String domainList = AppConfig.internalDomains;
                        // Entries are not trimmed, so they must be written without spaces around
                        // the commas.
                        String[] domains = domainList.split(",");
                        // the page's host, with a leading dot: a listed domain matches it or a subdomain
                        String host = "." + Uri.parse(url.toLowerCase()).getHost();
                        // If the URL has no host, getHost() is null and host becomes ".null".
                        int length = domains.length;
                        int i = 0;
                        while (true) {
                            if (i < length) {
                                if (host.endsWith("." + domains[i].toLowerCase())) {
                                    break;
                                }
                                i++;
                            } else {
                                // no listed domain matched: leave the page to an outside browser
                                shouldOpenChooser = true;
                                break;
                            }
                        }
                        if (shouldOpenChooser) {
                            // Returning true after opening the chooser stops the web view from
                            // also loading the page.
                            WebViewActivity.launchBrowserChooser(activity.activity, url);
                            return true;
                        }
                    }
                    return false;
                } else {
                    WebViewActivity.openExternalIntent(activity, url);
                }
                return true;
            }
            default: {
                Uri uri;
                boolean hasKnownPrefix;
                // Every break out of this block skips the Intent handling and falls through to
                // loading the page in the web view at the end of the method.
                loadInView:
                {
                    try {
                        if (url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                            break loadInView;
                        }
                        if (url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                            break loadInView;
                        }
                        if (url.startsWith("ftp")) {
                            break loadInView;
                        }
                        uri = Uri.parse(url);
                        // A URL without a scheme is loaded in the web view rather than sent to an
                        // Intent.
                        if (TextUtils.isEmpty(uri.getScheme())) {
                            break loadInView;
                        }
                        // Computed inside the try so that any exception from the prefix checks
                        // also falls back to in-view loading.
                        hasKnownPrefix = url.startsWith(TextDecoder.decodeText(decodeText("")));
                    } catch (Exception unused) {
                        break loadInView;
                    }

                    String otherPrefix = TextDecoder.decodeText(decodeText(""));
                    try {
                        // The URL reaches the Intent only if hasKnownPrefix is set or one of the
                        // prefixes below matches; otherwise the inner return consumes it.
                        if (!hasKnownPrefix) {
                            if (!url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                                if (!url.startsWith("")) {
                                    if (!url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                                        if (!url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                                            if (!url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                                                if (!url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                                                    if (!url.startsWith(TextDecoder.decodeText(decodeText("")))
                                                            && !url.startsWith(otherPrefix)) {
                                                        if (!url.startsWith(TextDecoder.decodeText(decodeText("")))) {
                                                            // Consumed: the URL is neither loaded nor handed to
                                                            // another app.
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String action = TextDecoder.decodeText(decodeText(""));
                        // uri is always assigned here, since reaching this point means the parse
                        // above ran without a break.
                        Intent intent = new Intent(action, uri);
                        ((WebViewConfigurator) target).context.startActivity(intent);
                        // Any failure while starting the activity, such as no app handling the
                        // Intent, is swallowed and the page loads in the web view instead.
                        return true;
                    } catch (Exception unused) {
                    }
                }
                // the page loads inside the web view: restart the progress bar
                WebViewConfigurator c = (WebViewConfigurator) target;
                // Resets the stored progress and shows the bar at zero before the host animates it
                // for the new page; onPageFinished hides it again.
                c.progress = 0;
                c.progressBar.setProgress(0);
                c.progressBar.setVisibility(View.VISIBLE);
                c.animateProgress(0, 95, 400);
                // False lets the web view load the URL itself.
                return false;
            }
        }
    }


    @Override
    public final boolean shouldOverrideUrlLoading(final WebView x5WebView, WebResourceRequest webResourceRequest) {
        switch (mode) {
            case 1:
                String requestUrl = webResourceRequest.getUrl().toString();
                // In mode 1 the request overload converts the request URL to a string and reuses
                // the string overload's rules; other modes keep the default behaviour.
                return shouldOverrideUrlLoading(x5WebView, requestUrl);
            default:
                return super.shouldOverrideUrlLoading(x5WebView, webResourceRequest);
        }
    }


    @Override
    public final void onPageFinished(WebView x5WebView, final String s) {
        switch (mode) {
            case 0: {
                WebViewActivity activity = (WebViewActivity) target;
                super.onPageFinished(x5WebView, s);
                final String themeColor = AppConfig.themeColor;
                // An empty theme color makes the page's own top color drive the theme.
                if ("".equals(themeColor)) {
                    // no configured color: take it from the top of the rendered page
                    Bitmap drawingCache = x5WebView.getDrawingCache();
                    // getDrawingCache can return null, in which case no color is applied.
                    if (drawingCache != null) {
                        // getPixel(100, 3) throws IllegalArgumentException unless the bitmap is at
                        // least 101 pixels wide and 4 tall.
                        PageColors.applyTopColor(activity, drawingCache.getPixel(100, 3));
                    }
                }
                // Posts message 0 to the activity's handler five seconds after each finished page.
                activity.messageHandler.sendEmptyMessageDelayed(0, 5000L);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    activity.updateNavButtons();
                }
                // Scripts run in a fixed order: the configured custom script, then the default
                // script unless disabled, then the assembled one below.
                if (!"".equals(AppConfig.customScript)) {
                    activity.x5WebView.evaluateJavascript(AppConfig.customScript, null);
                }
                if (!AppConfig.defaultScriptDisabled) {
                    WebView webView = activity.x5WebView;
                    webView.evaluateJavascript(TextDecoder.decodeText(decodeText("")), null);
                }
                WebView webView2 = activity.x5WebView;
                String fun = TextDecoder.decodeText(decodeText(""));
                // The last script is built from a decoded head, an optional decoded extra part and
                // a decoded tail, then evaluated in a single call.
                StringBuilder functionBuilder = new StringBuilder(fun);

                String extraScript = "";
                if (AppConfig.appendExtraScript) {
                    extraScript = TextDecoder.decodeText(decodeText(""));
                }
                functionBuilder.append(extraScript);
                functionBuilder.append(TextDecoder.decodeText(decodeText("")));
                webView2.evaluateJavascript(functionBuilder.toString(), null);

                break;
            }
            default: {
                WebViewConfigurator c = (WebViewConfigurator) target;
                // Hides the progress bar started in shouldOverrideUrlLoading and reveals the web
                // view.
                c.progressBar.setVisibility(View.GONE);
                c.webView.setVisibility(View.VISIBLE);
                WebViewActivity activity = c.host;
                // Replaces the URL shown at page start with the page title; with no host activity
                // nothing is shown.
                if (activity != null) activity.showInAddressBar(x5WebView.getTitle());
                super.onPageFinished(x5WebView, s);
                break;
            }
        }
    }

    @Override
    public final void onPageStarted(WebView x5WebView, String s, Bitmap bitmap) {
        switch (mode) {
            case 1: {
                WebViewConfigurator c = (WebViewConfigurator) target;
                WebViewActivity activity = c.host;
                // Only mode 1 shows the starting URL and skips the superclass call; onPageFinished
                // later swaps it for the title.
                if (activity != null) activity.showInAddressBar(s);
                break;
            }
            default: {
                super.onPageStarted(x5WebView, s, bitmap);
                break;
            }
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public final void onReceivedError(final WebView x5WebView, final int errorCode, final String description, final String failingUrl) {
        switch (mode) {
            case 1:
                // Both branches defer to the superclass, so the mode makes no difference here.
                super.onReceivedError(x5WebView, errorCode, description, failingUrl);

                break;
            default:
                super.onReceivedError(x5WebView, errorCode, description, failingUrl);

                break;
        }
    }


    @Override
    public final void onReceivedSslError(WebView x5WebView, SslErrorHandler handler, SslError error) {
        switch (mode) {
            case 1:
                // Mode 1 cancels the load on any certificate error, so such a page is never shown;
                // other modes use the superclass handling.
                handler.cancel();
                break;
            default:
                super.onReceivedSslError(x5WebView, handler, error);
                break;
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView x5WebView, final String url) {
        switch (mode) {
            case 1:
                // Returning null lets the web view fetch the resource itself.
                return null;
            default:
                WebResourceResponse webResourceResponse = super.shouldInterceptRequest(x5WebView, url);
                return webResourceResponse;
        }
    }

    @Override
    public final void onLoadResource(final WebView x5WebView, final String url) {
        switch (mode) {
            case 1:
                // Both branches defer to the superclass.
                super.onLoadResource(x5WebView, url);

                break;
            default:
                super.onLoadResource(x5WebView, url);

                break;
        }
    }
}
