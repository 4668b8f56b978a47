/*
 * Robolectric tests for the JavaScript bridges that the web activity registers on its system view
 * and on its x5 view. Each bridge is found by its class among the interfaces that the view's
 * shadow records, so the names they were registered under never matter. The tests cover saving a
 * base64 data URI with and without the storage permission, how getSource sets the shared
 * initialized flag, and that the x5 extension bridge's buttons show nothing when no x5 core is
 * present.
 */
package app.browser;

import static app.webview2.WebViewActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.click.X5ExtensionBridge;
import app.webview2.BaseApplication;
import app.webview2.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

    /** The bridge of this class that the program registered on the view, under its hidden name. */
    static <T> T bridge(WebView view, Class<T> type) {
        // The shadow keeps the registered interfaces in a private field, read here by reflection.
        // The first value of the requested class wins, and a view without one fails the test.
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(view), "javascriptInterfaces");
        for (Object bridge : interfaces.values()) {
            if (type.isInstance(bridge)) {
                return type.cast(bridge);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * NO_WRAP keeps line breaks out of the base64, so the whole URI is a single line after the
     * "data:<mime>;base64," prefix.
     */
    static String dataUri(String mime, byte[] bytes) {
        return "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** down() on the UI thread: saved as the code names it, with permission; otherwise asked for or refused. */
    static void checkDown(WebViewActivity a, Runnable grant, java.util.function.BiConsumer<String, String> down) throws Exception {
        // The nanoTime suffix keeps the file names of the two bridges' runs apart, since both runs
        // write to the same working folder.
        String name = "bridge-" + System.nanoTime() + ".png";
        down.accept(dataUri("image/png", PNG), name);
        // Before any grant, the call has to record a permission request, whose permission array
        // here is two empty strings, and it must write nothing.
        assertArrayEquals(new String[]{"", ""}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(new File(name).exists());

        grant.run();
        // Clears the paths the scanner shadow has recorded, so the check below sees only this
        // save.
        ShadowMediaScannerConnection.reset();
        down.accept(dataUri("image/png", PNG), name);
        // the hidden folder and suffix are empty: the file lands in the working folder, and the
        // rename inserts the detected extension around every letter of the name
        File saved = new File(name.replace("", ".png"));
        try {
            assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
            assertFalse(new File(name).exists());
            // The success toast is the string resource formatted with the saved file's path.
            assertEquals(a.getString(pnmu.vby2.R.string.v4sy, saved.getPath()), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        } finally {
            // Deleting in finally keeps a failed assertion from leaving the file in the working
            // folder.
            saved.delete();
        }

        // An unknown mime type and a name without a dot each have to show exactly one toast, and
        // no file named "nodot" may appear.
        int toasts = ShadowToast.shownToastCount();
        down.accept(dataUri("application/x-none", PNG), "");
        down.accept(dataUri("image/png", PNG), "nodot");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(new File("nodot").exists());
    }

    @Test
    public void downSavesADataUriFromBothBridges() throws Exception {
        WebViewActivity a = launch();
        // The shadow MIME table has no entries of its own, so the png mapping is added before
        // either bridge saves.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        JsBridge system = bridge(a.systemWebView, JsBridge.class);
        ScriptBridge x5 = bridge((WebView) a.x5WebView.getView(), ScriptBridge.class);
        // The grant made on the application during the system bridge's run is still held during
        // the x5 run, whose grant step does nothing.
        checkDown(a, () -> shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                system::down);
        checkDown(a, () -> { }, x5::down);
    }

    @Test
    public void getSourceSetsInitializedAsTheCodeComputesIt() {
        WebViewActivity a = launch();
        JsBridge system = bridge(a.systemWebView, JsBridge.class);
        ScriptBridge x5 = bridge((WebView) a.x5WebView.getView(), ScriptBridge.class);

        // initialized is a static flag shared with the rest of the app, so it is reset here and
        // then checked after every call.
        BaseApplication.initialized = false;
        system.getSource(JsBridge.decodeScript("x5ZlxJPDusecxJF0cnVlw7rHnMSRx5rDusST"));
        assertTrue(BaseApplication.initialized);
        // A source that matches neither form leaves the flag as it was.
        system.getSource("something else");
        assertTrue(BaseApplication.initialized);
        system.getSource(JsBridge.decodeScript("7p+I7p+IxJXDusecxJFmYWxzZcO6x5zEkceWY8SB"));
        assertFalse(BaseApplication.initialized);

        // Each bridge has its own decodeScript, and each bridge is fed input produced by its own
        // decoder.
        x5.getSource(ScriptBridge.decodeScript("YceUxI/HlGbEj3RydWXHlGbEj8O6x5zEkQ=="));
        assertTrue(BaseApplication.initialized);
        x5.getSource(ScriptBridge.decodeScript("YceUxJHHlGbEj2ZhbHNlx5RmxI9mYsST"));
        assertFalse(BaseApplication.initialized);
    }

    @Test
    public void x5ExtensionBridgeDoesNothingWithoutAnX5Core() {
        WebViewActivity a = launch();
        X5ExtensionBridge bridge = bridge((WebView) a.x5WebView.getView(), X5ExtensionBridge.class);
        // Without an x5 core, each of the four handlers has to return without showing a toast; the
        // toast count is the only check made.
        bridge.onCustomButtonClicked();
        bridge.onX5ButtonClicked();
        bridge.onLiteWndButtonClicked();
        bridge.onPageVideoClicked();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
