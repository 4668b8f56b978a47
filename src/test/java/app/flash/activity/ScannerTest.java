/*
 * Tests FlashlightActivity's scanning path under Robolectric, from the camera opening to a decoded
 * text reaching the main screen. Each test calls open() and then createSurface(): open() builds
 * the activity through start and lets resume fail after it has added its surface callback, and
 * createSurface() fires that callback so the camera opens and the decode thread starts. Camera
 * frames are built by frame(), and gallery pictures are resolved through the Media provider, whose
 * static path a test sets before registering it. CameraManager's statics and EventBus's default
 * instance are shared across the process, so setUp clears them before every test.
 */
package app.flash.activity;

import static app.webview2.WebViewActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import app.webview2.WebViewActivity;
import app.webview2.WebViewActivityTest;
import camera.CameraManager;
import camera.FocusCallback;
import main.res.R;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * The payload of every code the tests build, and the address the main screen must end up
     * loading.
     */
    static final String TEXT = "https://example.com/scanned";

    /** Answers the picture query with the path in the one column asked for. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so it must be set
         * before setupContentProvider registers the class.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row has exactly one value, so a projection of any other length makes
            // MatrixCursor.addRow throw IllegalArgumentException; uri, selection and args are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The controller is kept so a test can drive later lifecycle steps such as pause.
     */
    ActivityController<FlashlightActivity> controller;
    FlashlightActivity scanner;

    @Before
    public void setUp() {
        // Without this reset, a manager or camera opened by an earlier test would still be visible
        // to the next one.
        CameraManager.instance = null;
        CameraManager.camera = null;
        // With the field null, EventBus.getDefault() builds a fresh bus, so subscribers registered
        // by an earlier test's activities get none of this test's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Opens the screen; resume stops at the hidden service, after it added the surface callback. */
    void open() {
        controller = Robolectric.buildActivity(FlashlightActivity.class).create().start();
        scanner = controller.get();
        // assertThrows both absorbs the expected failure and fails the test if resume ever stops
        // throwing, which would mean the setup path has changed.
        assertThrows(NullPointerException.class, controller::resume);
    }

    /** The surface is created as the system would: the camera opens and the decode loop starts. */
    void createSurface() {
        SurfaceView surface = scanner.findViewById(R.id.surface_view);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Every registered callback gets the same fake holder, just as the system would report
            // one created surface to all listeners.
            callback.surfaceCreated(holder);
        }
    }

    /** A camera frame of the code, laid out so that the screen's rotation and crop keep it whole. */
    static byte[] frame(String text) throws Exception {
        // The frame assumes a 640 by 480 preview and is sized as a luminance plane of width*height
        // bytes plus half as much again, 640*480*3/2 = 460800 bytes; only the luminance plane is
        // drawn on.
        int width = 640;
        int height = 480;
        byte[] data = new byte[width * height * 3 / 2];
        // With every byte at 255 the picture is white, so a null text gives a frame with no code
        // in it.
        java.util.Arrays.fill(data, (byte) 255);
        if (text != null) {
            // A side of 240, half the short edge, keeps the code inside the picture after the
            // decoder's rotation and crop.
            int side = height / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // After rotation the picture is 480 columns by 640 rows, so left = (480-240)/2 = 120
            // and top = (640-240)/2 = 200 centre the code in it.
            int left = (height - side) / 2;
            int top = (width - side) / 2;
            for (int c = 0; c < side; c++) {
                for (int r = 0; r < side; r++) {
                    // the decoder turns the frame: its pixel (x, y) lands at column height-1-y, row x
                    int x = top + r;
                    // Worked example: c = 0, r = 0 gives x = 200 and y = 479-120 = 359, so the
                    // byte at 200 + 359*640 = 229960 becomes the code's top-left module after
                    // rotation.
                    int y = height - 1 - (left + c);
                    // BitMatrix.get takes column then row, and a set module is dark, so it is
                    // written as 0.
                    data[x + y * width] = code.get(c, r) ? 0 : (byte) 255;
                }
            }
        }
        return data;
    }

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The poll gives up after 10 seconds and then fails on the final assertion instead of
        // hanging.
        long until = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            // Running the main looper between polls delivers work that background threads posted
            // to it, which the condition usually depends on.
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void screenOpensTheCameraAndStartsDecoding() {
        open();
        assertNotNull(scanner.previewView);
        createSurface();
        Camera camera = CameraManager.camera;
        assertNotNull(camera);
        assertTrue(CameraManager.instance.previewing);
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(scanner.cameraHandler);
        assertTrue(scanner.cameraHandler.decodeThread.isAlive());
        // The preview callback sends frames to the decode thread's handler, and the focus callback
        // reports to the activity's handler; these two links are what carry frames and focus
        // results.
        assertSame(scanner.cameraHandler.decodeThread.handler, CameraManager.instance.previewCallback.handler);
        assertSame(scanner.cameraHandler, CameraManager.instance.focusCallback.handler);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void aFrameWithACodePostsItsTextAndTheMainScreenLoadsIt() throws Exception {
        WebViewActivity main = WebViewActivityTest.launch();
        open();
        createSurface();
        Camera camera = CameraManager.camera;

        shadowOf(camera).invokePreviewCallback(frame(null));
        // Once the callback has passed a frame on it drops its handler, so no further frame is
        // sent until work on this blank one has finished and the handler is set again, which await
        // waits for.
        assertNull(CameraManager.instance.previewCallback.handler);
        await(() -> CameraManager.instance.previewCallback.handler != null);

        FocusCallback focus = CameraManager.instance.focusCallback;
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The focus callback follows the same one-shot pattern: it drops its handler on a result
        // and gets it back only after FocusCallback.INTERVAL_MS of main-looper time.
        assertNull(focus.handler);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(FocusCallback.INTERVAL_MS));
        assertSame(scanner.cameraHandler, focus.handler);

        // The main screen was launched first so that one exists to load the text once the scanner
        // finishes.
        shadowOf(camera).invokePreviewCallback(frame(TEXT));
        await(scanner::isFinishing);
        assertEquals(TEXT, shadowOf(main.systemWebView).getLastLoadedUrl());

        // After a result the preview callback needs a handler again; restart_preview on the
        // activity's handler gives it one.
        scanner.cameraHandler.sendEmptyMessage(pnmu.vby2.R.id.restart_preview);
        idle();
        assertNotNull(CameraManager.instance.previewCallback.handler);
    }

    @Test
    public void panelsToggleTheFlashCloseAndPickAPicture() {
        open();
        createSurface();
        scanner.flashPanel.performClick();
        assertTrue(scanner.flashOn);
        // The panel's background records the drawable it was made from, so the resource id shows
        // which state is drawn.
        assertEquals(R.drawable.flash_on, shadowOf(scanner.flashPanel.getBackground()).getCreatedFromResId());
        // the flash mode for "on" is a hidden text
        assertEquals("", CameraManager.camera.getParameters().getFlashMode());
        // A second click turns the flash back off, and the camera's flash mode follows.
        scanner.flashPanel.performClick();
        assertEquals(R.drawable.flash_off, shadowOf(scanner.flashPanel.getBackground()).getCreatedFromResId());
        assertEquals("off", CameraManager.camera.getParameters().getFlashMode());

        scanner.statusText.performClick();
        // Request code 100 is the one the picture test later feeds back through onActivityResult.
        assertEquals(100, shadowOf(scanner).getNextStartedActivityForResult().requestCode);
        scanner.topPanel.performClick();
        // A click on the top panel finishes the scanner without a result.
        assertTrue(scanner.isFinishing());
    }

    static Intent picked() {
        // The address only has to look like a picker result for a media document; the path lookup
        // goes to whatever provider answers under the authority "media".
        return new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42"));
    }

    @Test
    public void aPickedPictureIsDecodedOffTheMainThread() throws Exception {
        WebViewActivity main = WebViewActivityTest.launch();
        open();
        // no provider answers the picture query here: there is no path and no code
        controller.get().onActivityResult(100, Activity.RESULT_OK, picked());
        // The dialog is shown synchronously in onActivityResult while decoding runs elsewhere, so
        // it is already showing here and await later watches it close.
        ProgressDialog dialog = scanner.progressDialog;
        assertTrue(dialog.isShowing());
        assertNull(scanner.imagePath);
        await(() -> !dialog.isShowing());
        // Without a code the screen reports this toast and stays open for another try.
        assertEquals("No code found", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        // Unlike camera frames, the picture needs no rotation: module (x, y) is drawn at pixel (x,
        // y), dark as black and light as white.
        BitMatrix code = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("code", ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        Media.path = file.getPath();
        // From here the picture query is answered with the temp file's path.
        Robolectric.setupContentProvider(Media.class, "media");
        scanner.onActivityResult(100, Activity.RESULT_OK, picked());
        // The path is stored synchronously, before the background decode has produced anything.
        assertEquals(file.getPath(), scanner.imagePath);
        await(scanner::isFinishing);
        assertEquals(TEXT, shadowOf(main.systemWebView).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The temp file is removed only when every assertion above passed.
        file.delete();
    }

    @Test
    public void pauseStopsThePreviewEndsTheDecodeThreadAndReleasesTheCamera() {
        open();
        createSurface();
        Camera camera = CameraManager.camera;
        // The thread is saved first because pause sets cameraHandler to null.
        Thread decodeThread = scanner.cameraHandler.decodeThread;
        controller.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraManager.camera);
        assertFalse(CameraManager.instance.previewing);
        // The thread is already dead as soon as pause returns, so pause waits for it to end
        // instead of only asking it to stop.
        assertFalse(decodeThread.isAlive());
        assertNull(scanner.cameraHandler);
        assertNull(CameraManager.instance.previewCallback.handler);
        assertNull(CameraManager.instance.focusCallback.handler);
    }

    @Test
    public void scanHandlerReturnsResultsAndOpensAddresses() {
        open();
        createSurface();
        // An empty Intent serves as the result payload; assertSame later checks that the same
        // object is returned.
        Intent url = new Intent();
        // open_url starts a view activity for the address it carries, flagged to be cleared when
        // the task is reset.
        scanner.cameraHandler.obtainMessage(pnmu.vby2.R.id.open_url, "https://example.com/a").sendToTarget();
        idle();
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/a"), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) != 0);

        // return_scan_result sets RESULT_OK with the message's Intent as the result and finishes
        // the scanner.
        Message.obtain(scanner.cameraHandler, pnmu.vby2.R.id.return_scan_result, url).sendToTarget();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertSame(url, shadowOf(scanner).getResultIntent());
        assertTrue(scanner.isFinishing());
    }
}
