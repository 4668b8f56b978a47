/*
 * Tests WebViewActivity, which holds a system WebView and an X5 view whose inner view is a system
 * WebView here, together with a progress bar, an address input and navigation buttons.
 * RecordingWebView shadows every WebView to keep all evaluated scripts and count focus requests.
 * setUp clears the preferences and the script list, and tearDown puts back the AppConfig statics
 * the tests change, so no test sees another's settings. checkPageCycle runs the same page-load
 * checks against both engines, and launch and idle are shared with the other test classes.
 */
package app.webview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import pnmu.vby2.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.RecordingWebView.class)
public class WebViewActivityTest {

    /** Keeps every script a web view evaluates, not only the last, and counts focus requests. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so one list collects scripts from every web view in a test; setUp clears it.
         */
        static final List<String> scripts = new ArrayList<>();
        /**
         * Not reset in setUp; the test that reads it sets it to 0 first.
         */
        static int focusRequests;

        // Robolectric's WebView has no engine to take the focus
        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            focusRequests++;
            // Returning false reports that the view did not take focus.
            return false;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the shadow's own method keeps its record of the last script as well.
            super.evaluateJavascript(script, callback);
        }
    }

    static class CancelHandler extends SslErrorHandler {
        boolean cancelled;

        @Override
        public void cancel() {
            // Records the refusal so a test can see that the activity cancels an SSL error instead
            // of proceeding.
            cancelled = true;
        }
    }

    @Before
    public void setUp() {
        AppConfig.preferences = null;
        RecordingWebView.scripts.clear();
    }

    @After
    public void tearDown() {
        // Resets the settings some tests change to these values, so later tests see them.
        AppConfig.userAgent = "";
        AppConfig.cacheEnabled = true;
        AppConfig.internalDomains = "";
        AppConfig.customScript = "";
    }

    public static WebViewActivity launch(Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    public static WebViewActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class));
    }

    // The X5 SDK runs on the system engine here: its view holds a system WebView
    static WebView inner(WebViewActivity a) {
        return (WebView) a.x5WebView.getView();
    }

    public static void idle() {
        // Runs only the main-looper tasks due now; delayed tasks need the clock moved forward
        // first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsWithBothEnginesAndShowsCurrentView() {
        WebViewActivity a = launch();
        assertNotNull(a.x5Browser);
        assertNotNull(a.systemBrowser);
        assertSame(a.systemWebView, a.currentView);
        assertEquals(View.VISIBLE, a.currentView.getVisibility());
        assertEquals(View.GONE, a.x5WebView.getVisibility());
        assertEquals(AppConfig.startPage, shadowOf(a.systemWebView).getLastLoadedUrl());
    }

    /** Restarts the bar, hides it past 40, takes the title, finishes and cancels an SSL error. */
    static void checkPageCycle(WebViewActivity a, WebView view, WebViewClient client, WebChromeClient chrome) {
        ProgressBar bar = a.progressBar;
        // Hiding the bar first makes its reappearance prove that the link click restarted it.
        bar.setVisibility(View.GONE);
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(view, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 30 keeps the bar visible and 50 hides it, so the cut-off lies above 30 and at most 50.
        chrome.onProgressChanged(view, 50);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onReceivedTitle(view, "A page");
        assertEquals("A page", a.addressInput.getText().toString());

        // The bar is shown again so that onPageFinished can be seen hiding it.
        bar.setVisibility(View.VISIBLE);
        client.onPageFinished(view, "https://example.com/");
        assertEquals(View.GONE, bar.getVisibility());

        CancelHandler handler = new CancelHandler();
        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("to", "by", "", ""), "https://example.com/"));
        assertTrue(handler.cancelled);
    }

    @Test
    public void systemEngineAppliesSettingsAndFollowsPageLoads() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        // With 30 stored, the activity sets a text zoom of 100 and writes 100 back to the same
        // key.
        prefs.edit().putInt("ts", 30).commit();
        AppConfig.preferences = prefs;
        AppConfig.userAgent = "TestAgent";
        AppConfig.cacheEnabled = false;
        WebViewActivity a = launch();

        WebSettings settings = a.systemWebView.getSettings();
        assertEquals(100, settings.getTextZoom());
        assertEquals(100, prefs.getInt("ts", 0));
        assertEquals("TestAgent", settings.getUserAgentString());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        // Hiding the view first makes the later check prove that the page cycle showed it again.
        a.systemWebView.setVisibility(View.GONE);
        checkPageCycle(a, a.systemWebView, shadowOf(a.systemWebView).getWebViewClient(),
                shadowOf(a.systemWebView).getWebChromeClient());
        assertEquals(View.VISIBLE, a.systemWebView.getVisibility());
    }

    @Test
    public void x5EngineWithAnAddressShowsItAndRoutesEveryAddressIntoTheView() {
        AppConfig.userAgent = "TestAgent";
        WebViewActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/start")));
        // An address in the launch Intent is loaded in the system web view, while the X5 view's
        // page cycle is then checked on its own.
        assertEquals("https://example.org/start", shadowOf(a.systemWebView).getLastLoadedUrl());

        WebView view = inner(a);
        assertEquals(100, view.getSettings().getTextZoom());
        assertEquals("TestAgent", view.getSettings().getUserAgentString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(view).getWebViewClient();
        checkPageCycle(a, view, client, shadowOf(view).getWebChromeClient());
        assertEquals(View.VISIBLE, a.x5WebView.getVisibility());

        // the hidden prefixes are empty here, so every address matches the first and stays in the view
        a.progressBar.setVisibility(View.GONE);
        assertFalse(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        // A link kept in the view resets the X5 browser's progress to 0.
        assertEquals(0, a.x5Browser.progress);
    }

    @Test
    public void ownPagesRouteAddressesAndFinishWithColourScriptsAndButtons() {
        AppConfig.internalDomains = "example.com,,example.net";
        AppConfig.customScript = "custom()";
        WebViewActivity a = launch();
        WebView view = inner(a);
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.EXAMPLE.com/a"));
        // Web addresses on other sites leave the app through a chooser that wraps a view Intent
        // for the address.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.org/"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://other.org/", target.getDataString());
        // Any other scheme goes to a plain view Intent without a chooser.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        Intent outside = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("tel:123", outside.getDataString());
        // a listed domain in another site's path or query is no internal page
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.org/example.com?to=example.net"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        // The view gets a size and a red background so its drawing cache has pixels to read.
        a.x5WebView.setVisibility(View.VISIBLE);
        a.x5WebView.setBackgroundColor(Color.RED);
        a.x5WebView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        a.x5WebView.layout(0, 0, 200, 100);
        shadowOf(a.systemWebView).pushEntryToHistory("https://example.com/1");
        shadowOf(a.systemWebView).pushEntryToHistory("https://example.com/2");
        a.progressBar.setVisibility(View.VISIBLE);

        client.onPageFinished(view, "https://example.com/2");
        int top = a.x5WebView.getDrawingCache().getPixel(100, 3);
        // The status bar takes the colour of the page pixel at (100, 3), near the top edge.
        assertEquals(top, a.getWindow().getStatusBarColor());
        assertTrue(RecordingWebView.scripts.contains("custom()"));
        // Two history entries give the page something to go back to, so back is enabled.
        assertTrue(a.backButton.isEnabled());
        assertTrue(a.messageHandler.hasMessages(0));
        // SystemClock.sleep moves Robolectric's clock forward, so idle then runs the delayed
        // message 0 that hides the bar.
        SystemClock.sleep(5000);
        idle();
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void addressBarClearsOnFocusShowsShortTitleOnBlurAndLoadsOnGo() {
        WebViewActivity a = launch();
        shadowOf(a.systemWebView).pushEntryToHistory("https://example.com/");
        a.addressInput.setText("typed");
        a.addressInput.requestFocus();
        // Focus clears whatever was typed, leaving the input empty for a new address.
        assertEquals("", a.addressInput.getText().toString());

        // the keyboard service's name is hidden: the lookup gives null and the step throws
        assertThrows(NullPointerException.class, () -> a.addressInput.clearFocus());
        String title = a.systemWebView.getTitle();
        // Titles longer than 14 characters are cut to 14 plus "...": a 20-character title shows as
        // 17 characters.
        String shown = title.length() > 14 ? title.substring(0, 14) + "..." : title;
        // The title is written before the step that throws, so it is shown even though clearFocus
        // failed.
        assertEquals(shown, a.addressInput.getText().toString());

        a.addressInput.setText("https://example.net/");
        a.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Go loads the typed text as it stands.
        assertEquals("https://example.net/", shadowOf(a.systemWebView).getLastLoadedUrl());
    }

    static boolean parentMayIntercept(View view) {
        // Reads the parent's flags straight from its field, since ViewGroup has no public getter
        // for whether interception is disallowed.
        int flags = ReflectionHelpers.getField(view.getParent(), "mGroupFlags");
        return (flags & 0x80000) == 0; // FLAG_DISALLOW_INTERCEPT
    }

    static void touch(View view, int action, float x) {
        // Each event has time 0 and y 10; only the action and the x position vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void swipeViewsTakeFocusAndLetTheParentTakeMovesFromTheLeftEdge() {
        WebViewActivity a = launch();
        RecordingWebView.focusRequests = 0;
        touch(a.systemWebView, MotionEvent.ACTION_DOWN, 1);
        // A single down event makes the view request focus once.
        assertEquals(1, RecordingWebView.focusRequests);

        // Moves that start left of one fifth of the screen width stay open to the parent, and
        // moves that start right of it are kept by the view.
        float edge = app.webview.ConfigUtil.screenWidth / 5f;
        for (ViewGroup view : new ViewGroup[]{a.systemWebView, a.x5WebView}) {
            touch(view, MotionEvent.ACTION_DOWN, edge - 1);
            touch(view, MotionEvent.ACTION_MOVE, edge + 50);
            assertTrue(parentMayIntercept(view));
            touch(view, MotionEvent.ACTION_DOWN, edge + 1);
            touch(view, MotionEvent.ACTION_MOVE, edge + 50);
            assertFalse(parentMayIntercept(view));
            // Neither view reports it can scroll right, whichever way the touch was routed.
            assertFalse(view.canScrollHorizontally(1));
        }
    }

    @Test
    public void navButtonsFollowTheCurrentViewAndNavigate() {
        WebViewActivity a = launch();
        ShadowWebView engine = shadowOf(a.systemWebView);
        // From here the shadow calls the client's callbacks on every load, so load triggers
        // onPageFinished and the buttons are updated.
        engine.performSuccessfulPageLoadClientCallbacks();
        for (String url : new String[]{"https://example.com/1", "https://example.com/2"}) {
            engine.pushEntryToHistory(url);
            a.load(url);
            idle();
            // Back becomes enabled only once the history holds a second entry to go back to.
            assertEquals(url.endsWith("2"), a.backButton.isEnabled());
        }
        a.backButton.performClick();
        assertEquals(1, shadowOf(a.systemWebView).getGoBackInvocations());
        // After going back, forward becomes enabled.
        assertTrue(a.forwardButton.isEnabled());
        a.forwardButton.performClick();
        assertEquals(1, shadowOf(a.systemWebView).getGoForwardInvocations());
    }

    @Test
    public void toolbarHomeLoadsTheStartPage() {
        WebViewActivity a = launch();
        a.load("https://example.com/");
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, so clicking each ImageButton
        // reaches it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(AppConfig.startPage, shadowOf(a.systemWebView).getLastLoadedUrl());
    }

    @Test
    public void videoLoadingViewInflatesForBothEngines() {
        WebViewActivity a = launch();
        assertTrue(shadowOf(a.systemWebView).getWebChromeClient().getVideoLoadingProgressView() instanceof ProgressBar);
        // Both engines' chrome clients hand back a ProgressBar while a video loads.
        assertTrue(shadowOf(inner(a)).getWebChromeClient().getVideoLoadingProgressView() instanceof ProgressBar);
    }
}
