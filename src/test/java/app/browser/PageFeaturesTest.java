/*
 * Robolectric tests that drive the chrome clients of both the system view and the x5 view. They
 * cover JavaScript alerts and confirms, the geolocation prompt, page permission requests,
 * fullscreen video and file upload. Each test launches the activity through the shared helper,
 * takes each view's chrome client from its shadow, and checks the dialogs, events, window flags
 * and callbacks that follow. AppConfig's video switches are static and are reset after every test.
 */
package app.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.webview.AnalyticsEvent;
import app.webview2.BaseApplication;
import app.webview2.WebViewActivity;
import static app.webview2.WebViewActivityTest.idle;
import static app.webview2.WebViewActivityTest.launch;
import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PageFeaturesTest {

    /**
     * Collects the code of every AnalyticsEvent posted on the default EventBus while this object
     * is registered. The bus keeps the subscriber until it is unregistered, so a test must
     * unregister it.
     */
    public static class Events {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void on(AnalyticsEvent event) {
            codes.add(event.code);
        }
    }

    /**
     * Counts how often the JsResult reports completion; the count tells a confirm from a cancel.
     */
    static class Result implements JsResult.ResultReceiver {
        int calls;

        @Override
        public void onJsResultComplete(JsResult result) {
            calls++;
        }
    }

    /**
     * A fixed request from one origin for video capture only. grant records what it was given, so
     * null means nothing was granted.
     */
    static class Request extends PermissionRequest {
        String[] granted;

        @Override public Uri getOrigin() { return Uri.parse("https://example.com/"); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { }
    }

    /**
     * Counts calls of onCustomViewHidden, which shows whether the client closed or refused a
     * custom view.
     */
    static class Hidden implements WebChromeClient.CustomViewCallback {
        int calls;

        @Override
        public void onCustomViewHidden() {
            calls++;
        }
    }

    /**
     * The switches are static, so a value left by one test would change the next one.
     */
    @After
    public void tearDown() {
        AppConfig.showMenuOnVideo = false;
        AppConfig.blockFullscreenVideo = false;
    }

    /** The page's dialog shows title, message and buttons; a click answers the page. */
    static void answerDialog(WebChromeClient chrome, WebView view, boolean confirm, boolean ok) {
        // A fresh receiver and result for each call keep counts from one dialog out of the next.
        Result receiver = new Result();
        JsResult result = new JsResult(receiver);
        if (confirm) {
            assertTrue(chrome.onJsConfirm(view, "https://example.com/", "Sure?", result));
        } else {
            assertTrue(chrome.onJsAlert(view, "https://example.com/", "Hello", result));
        }
        // The latest dialog shown is taken as the page's dialog. Confirm and alert use different
        // title strings but share the same positive and negative button texts.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Activity a = (Activity) view.getContext();
        assertEquals(a.getString(confirm ? pnmu.vby2.R.string.zovk : pnmu.vby2.R.string.wnmy), shadowOf(dialog).getTitle());
        assertEquals(confirm ? "Sure?" : "Hello", shadowOf(dialog).getMessage());
        assertEquals(a.getString(pnmu.vby2.R.string.q61o), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(a.getString(pnmu.vby2.R.string.xivs), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // idle runs the main looper so that the click's work finishes before the checks.
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Robolectric's JsResult keeps a cancel to itself
        assertEquals(ok ? 1 : 0, receiver.calls);
        // For example, with ok false the negative button cancels the result: getResult is false,
        // wasCancelled is true, and the receiver count stays 0.
        assertEquals(ok, result.getResult());
        assertEquals(!ok, shadowOf(result).wasCancelled());
    }

    @Test
    public void jsAlertAndConfirmAnswerThePageInBothEngines() {
        WebViewActivity a = launch();
        // Both engines have to behave the same; the x5 engine's inner WebView is reached through
        // getView.
        for (WebView view : new WebView[]{a.systemWebView, (WebView) a.x5WebView.getView()}) {
            WebChromeClient chrome = shadowOf(view).getWebChromeClient();
            // The four calls cover alert and confirm, each answered once with OK and once with
            // cancel.
            answerDialog(chrome, view, false, true);
            answerDialog(chrome, view, false, false);
            answerDialog(chrome, view, true, true);
            answerDialog(chrome, view, true, false);
        }
    }

    @Test
    public void geolocationPromptAllowsTheOriginOrCloses() {
        WebViewActivity a = launch();
        // The x5 view is given a page on the prompting host before the prompt is raised.
        a.x5WebView.loadUrl("https://maps.example.com/here");
        ChromeClient chrome = (ChromeClient) a.x5WebView.getWebChromeClient();
        List<String> allowed = new ArrayList<>();
        // The callback records only allowed origins, so a positive click must add exactly one
        // entry.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com", (origin, allow, retain) -> {
            if (allow) allowed.add(origin);
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(pnmu.vby2.R.string.wnmy), shadowOf(dialog).getTitle());
        // The message shows the origin's host alone, without its scheme.
        assertEquals("maps.example.com", shadowOf(dialog).getMessage());
        int before = allowed.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(before + 1, allowed.size());
        assertEquals("https://maps.example.com", allowed.get(before));

        // This prompt's callback ignores the answer; the only check is that the negative button
        // closes the dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com", (origin, allow, retain) -> { });
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pagePermissionRequestsAreGrantedInBothEngines() {
        WebViewActivity a = launch();
        for (WebView view : new WebView[]{a.systemWebView, (WebView) a.x5WebView.getView()}) {
            Request request = new Request();
            // idle lets any posted grant run first; the request must be granted exactly the
            // resources it asked for.
            shadowOf(view).getWebChromeClient().onPermissionRequest(request);
            idle();
            assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
        }
    }

    @Test
    public void fullscreenVideoShowsOverTheWindowAndHidesAgainInBothEngines() {
        WebViewActivity a = launch();
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // With showMenuOnVideo on, showing a video also shows the menu popup, which hides
            // itself after PopupAnimator.DELAY_MS.
            AppConfig.showMenuOnVideo = true;
            for (WebView view : new WebView[]{a.systemWebView, (WebView) a.x5WebView.getView()}) {
                // The view whose visibility is checked is the system view itself or the x5
                // wrapper, not the inner view the chrome client was taken from.
                View page = view == a.systemWebView ? a.systemWebView : a.x5WebView;
                WebChromeClient chrome = shadowOf(view).getWebChromeClient();
                View video = new FrameLayout(a);
                Hidden callback = new Hidden();
                events.codes.clear();
                // Clears the recorded codes and the static flag, so each engine's pass is checked
                // on its own.
                BaseApplication.initialized = false;

                chrome.onShowCustomView(video, callback);
                // Showing a video must post exactly one event, with code 332341, and set both
                // static flags. It must also make the window fullscreen, hide the page, and attach
                // the video to the decor view.
                assertEquals(List.of(332341), events.codes);
                assertTrue(BaseApplication.initialized);
                assertTrue(BaseApplication.customViewShown);
                assertTrue(fullscreen(a));
                assertEquals(View.GONE, page.getVisibility());
                assertSame(a.getWindow().getDecorView(), video.getParent());
                assertTrue(a.menuPopup.isShowing());
                // Advances the main looper's clock by the popup delay, after which the popup must
                // be gone.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PopupAnimator.DELAY_MS));
                assertFalse(a.menuPopup.isShowing());

                // A second show while a video is already up has to be refused at once, through its
                // own callback, called exactly once.
                Hidden second = new Hidden();
                chrome.onShowCustomView(new FrameLayout(a), second);
                assertEquals(1, second.calls);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PopupAnimator.DELAY_MS));

                // The orientation is set to landscape before hiding, so a portrait value
                // afterwards can only come from the hide.
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                chrome.onHideCustomView();
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
                assertNull(video.getParent());
                // Hiding detaches the video, calls the first video's callback once, shows the page
                // again and clears fullscreen.
                assertEquals(1, callback.calls);
                assertEquals(View.VISIBLE, page.getVisibility());
                assertFalse(fullscreen(a));
            }

            AppConfig.showMenuOnVideo = false;
            // With blockFullscreenVideo on, each engine has to refuse the video: its callback is
            // called once and the view is never attached.
            AppConfig.blockFullscreenVideo = true;
            for (WebView view : new WebView[]{a.systemWebView, (WebView) a.x5WebView.getView()}) {
                Hidden refused = new Hidden();
                View video = new FrameLayout(a);
                shadowOf(view).getWebChromeClient().onShowCustomView(video, refused);
                assertEquals(1, refused.calls);
                assertNull(video.getParent());
            }
        } finally {
            // Unregistering in finally keeps the subscriber off the shared bus even when an
            // assertion fails.
            EventBus.getDefault().unregister(events);
        }
    }

    /**
     * True when the window's layout flags include FLAG_FULLSCREEN; the mask ignores all other
     * flags.
     */
    static boolean fullscreen(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void fileUploadHandsThePickedFileOrNullToThePageInBothEngines() {
        WebViewActivity a = launch();
        Uri picked = Uri.parse("content://files/1");
        Intent data = new Intent().setData(picked);
        for (WebView view : new WebView[]{a.systemWebView, (WebView) a.x5WebView.getView()}) {
            List<Uri[]> got = new ArrayList<>();
            // Even with null chooser parameters, the client must start a chooser that wraps a
            // GET_CONTENT intent.
            assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, got::add, null));
            Intent chooser = shadowOf(a).getNextStartedActivity();
            Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
            // An OK result that carries data must reach the page as a one-element array holding
            // the picked URI.
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, data);
            assertArrayEquals(new Uri[]{picked}, got.get(0));

            shadowOf(view).getWebChromeClient().onShowFileChooser(view, got::add, null);
            // A cancel must deliver null to the page and clear both stored callbacks, so a later
            // chooser starts fresh.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            assertNull(got.get(1));
            assertNull(a.filePathCallbackNative);
            assertNull(a.fileChooserCallback);
        }

        // The x5 client's single-file chooser hands back one URI rather than an array, and clears
        // its own callback afterwards.
        List<Uri> single = new ArrayList<>();
        ((ChromeClient) a.x5WebView.getWebChromeClient()).openFileChooser(
                (com.tencent.smtt.sdk.ValueCallback<Uri>) single::add, "image/*", "");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, data);
        assertEquals(List.of(picked), single);
        assertNull(a.filePathCallback);
    }
}
