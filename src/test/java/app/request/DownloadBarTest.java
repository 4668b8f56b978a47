/*
 * Tests the download bar of WebViewActivity against a local HttpServer. A download callback from
 * either engine's web view shows the start and stop buttons, and start builds a RequestBuilder,
 * which RequestManagerHolder keeps as running, to fetch the address into the app's external
 * download folder. The buttons are the only signal that a request has ended: awaitEnd idles the
 * main looper until start is enabled again. /slow.bin sends half its body and then blocks on the
 * release latch, so stop can be pressed mid-transfer; stopServer opens the latch so no handler
 * stays blocked. A last test covers the menu popup.
 */
package app.request;

import static app.webview2.WebViewActivityTest.idle;
import static app.webview2.WebViewActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.click.DownloadProgressListener;
import app.flash.activity.FlashlightActivity;
import app.webview2.WebViewActivity;
import pnmu.vby2.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadBarTest {

    /**
     * Every byte holds its index mod 256, so a truncated, shifted or padded copy fails the array
     * comparison; the array is static and refilled before each test.
     */
    static final byte[] BODY = new byte[20000];
    HttpServer server;
    String base;
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/slow.bin", exchange -> {
            // The full length is declared up front, so the client takes the first 10000 bytes as
            // part of a longer body.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 10000);
                out.flush();
                // If the latch is not opened within 10 seconds the second half is sent anyway; if
                // the wait is interrupted, the rest is never sent and the interrupt flag is
                // restored.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 10000, 10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // The latch is opened before stop so a /slow.bin handler still waiting returns instead of
        // holding its exchange.
        release.countDown();
        server.stop(0);
    }

    static void awaitEnd(WebViewActivity a) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (!a.startButton.isEnabled() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(a.startButton.isEnabled());
        assertFalse(a.stopButton.isEnabled());
    }

    /** Start fetches the address into the download folder; the buttons follow the request. */
    static RequestBuilder start(WebViewActivity a) {
        a.startButton.performClick();
        assertFalse(a.startButton.isEnabled());
        assertTrue(a.stopButton.isEnabled());
        // The running request is read right after the click; read later, it could already belong
        // to a newer request.
        return RequestManagerHolder.instance.running;
    }

    @Test
    public void aPageDownloadShowsTheBarAndStartFetchesTheFile() throws Exception {
        WebViewActivity a = launch();
        shadowOf((WebView) a.x5WebView.getView()).getDownloadListener()
                .onDownloadStart(base + "/other.bin", "agent", "", "application/octet-stream", 1);
        assertEquals(View.VISIBLE, a.startButton.getVisibility());
        assertEquals(View.VISIBLE, a.stopButton.getVisibility());

        // This download callback sets the address that start then fetches; the saved file takes
        // the last path segment, "file.bin".
        shadowOf(a.systemWebView).getDownloadListener()
                .onDownloadStart(base + "/file.bin", "agent", "", "application/octet-stream", BODY.length);
        RequestBuilder request = start(a);
        awaitEnd(a);
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "file.bin");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        DownloadProgressListener listener = (DownloadProgressListener) request.listener;
        // done counts the bytes received, 20000 here, and file is set once the whole body is on
        // disk.
        assertEquals(BODY.length, listener.done);
        assertEquals(file, listener.file);

        // No context serves /missing.bin, so HttpServer answers 404; the request ends with no file
        // and nothing left in the folder.
        shadowOf(a.systemWebView).getDownloadListener()
                .onDownloadStart(base + "/missing.bin", "agent", "", "application/octet-stream", 1);
        listener = (DownloadProgressListener) start(a).listener;
        awaitEnd(a);
        assertNull(listener.file);
        assertFalse(new File(file.getParentFile(), "missing.bin").exists());
    }

    @Test
    public void stopCancelsTheRunningRequest() throws Exception {
        WebViewActivity a = launch();
        shadowOf(a.systemWebView).getDownloadListener()
                .onDownloadStart(base + "/slow.bin", "agent", "", "application/octet-stream", BODY.length);
        DownloadProgressListener listener = (DownloadProgressListener) start(a).listener;
        long until = System.currentTimeMillis() + 10000;
        // This waits until some bytes of the first half have arrived, so stop lands while the
        // server is still holding back the second half.
        while (listener.done == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            idle();
        }
        a.stopButton.performClick();
        // The latch is opened after stop so the server thread can finish; the request must already
        // have been cancelled and must keep no partial file.
        release.countDown();
        awaitEnd(a);
        assertNull(listener.file);
        assertFalse(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "slow.bin").exists());
    }

    @Test
    public void aRequestStartsOnce() throws Exception {
        WebViewActivity a = launch();
        RequestBuilder request = new RequestBuilder(base + "/file.bin");
        // The listener must be set before start; the test gives it the same listener type the bar
        // uses.
        request.listener = new DownloadProgressListener(new app.task.ActionClickListener(a, request.address, 2));
        request.start();
        assertThrows(IllegalStateException.class, request::start);
        // The request was not started by the button, so start is still enabled; disabling it by
        // hand makes awaitEnd wait for the request's end to enable it again.
        a.startButton.setEnabled(false);
        awaitEnd(a);
    }

    @Test
    public void menuPopupScansAndCopies() {
        WebViewActivity a = launch();
        a.findViewById(R.id.plnz).performClick();
        assertTrue(a.menuPopup.isShowing());
        View menu = a.menuPopup.getContentView();
        // Scan starts FlashlightActivity from the popup's content view.
        menu.findViewById(R.id.menu_scan).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(FlashlightActivity.class.getName(), scan.getComponent().getClassName());
        // the clipboard service's name is hidden: the lookup gives null and the copy throws
        assertThrows(NullPointerException.class, () -> menu.findViewById(R.id.menu_copy).performClick());
    }
}
