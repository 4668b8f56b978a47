/*
 * Drives one scan cycle on the thread that constructs it. Construction starts a DecodeThread,
 * starts the camera preview if needed and arms the first frame request. state switches between
 * START_DECODE (idle, so requestDecode may arm) and START_DECODE_PREVIEW (frame and focus requests
 * in flight). A decode_failed message re-arms the preview callback, and auto_focus repeats
 * autofocus while in the preview state. A decode_succeeded message vibrates if the activity is
 * resumed, then either posts the text as an AnalyticsEvent on EventBus or shows a toast when it is
 * empty, and finishes the activity. unwrap decodes encoded constants before TextDecoder.
 */
package app.decode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.widget.Toast;

import camera.CameraManager;
import camera.FocusCallback;
import camera.PreviewFrameCallback;

import app.webview.AnalyticsEvent;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import app.webview2.TextDecoder;
import app.flash.activity.FlashlightActivity;

import com.google.zxing.Result;

import app.scanner.R;

import viewfinder.FinderPointCallback;

import org.greenrobot.eventbus.EventBus;

public final class ScanHandler extends Handler {

    public final DecodeThread decodeThread;

    public final FlashlightActivity activity;

    /**
     * Holds START_DECODE or START_DECODE_PREVIEW.
     */
    public int state;
    private static final int START_DECODE_PREVIEW = 1;
    private static final int START_DECODE = 2;

    public ScanHandler(
            final FlashlightActivity activity,
            final Vector decodeFormats,
            final String characterSet) {

        this.activity = activity;
        decodeThread = new DecodeThread(activity,
                decodeFormats,
                characterSet,
                new FinderPointCallback(activity.previewView));
        decodeThread.start();
        // Set so that the requestDecode call below passes its guard.
        state = START_DECODE;

        final CameraManager cameraManager = CameraManager.instance;
        final Camera camera = CameraManager.camera;

        // With no camera open, the preview is left alone, and requestDecode later skips arming as
        // well.
        if (camera != null) {

            if (!cameraManager.previewing) {
                camera.startPreview();
                cameraManager.previewing = true;
            }
        }

        requestDecode();

    }

    public static String stamp() {
        return "li7sx6yp2hlh81accqzwf5zh";
    }

    public static void verify(String s, String s1) {}

    // Base64 text split by a marker; the second part is unescaped and returned.
    public static String unwrap(final String content) {
        String s;
        try {
            Thread.currentThread();
            final byte[] bytes = Base64.decode(content, Base64.DEFAULT);
            System.nanoTime();
            final String m = new String(bytes);
            stamp();
            verify("\u01d8\u00fc\u0109", "\u01d8\u00fc\u0109");
            // The part after the first marker is taken. With no marker, p[1] throws and the
            // original content is returned.
            final String[] p = m.split("\u01d8\u00fc\u0109");
            Locale.getDefault();
            s = p[1];
        } catch (Exception e) {
            stamp();
            return content;
        }
        System.nanoTime();
        stamp();
        ViewConfiguration.getLongPressTimeout();
        stamp();
        System.currentTimeMillis();
        // Same unescape order as the other unwrap methods: quote, then newline, then carriage
        // return removed.
        s = s.replace("\\'", "'");
        Looper.getMainLooper();
        stamp();
        TimeUnit.values();
        stamp();
        Locale.getDefault();
        s = s.replace("\\n", "\n");
        SystemClock.uptimeMillis();
        stamp();
        Locale.getDefault();
        stamp();
        verify("", "");
        s = s.replace("\\r", "");
        stamp();
        return s;
    }

    public void requestDecode() {

        // Arms only from START_DECODE, so repeated calls while a request is in flight do nothing.
        if (state == START_DECODE) {

            state = START_DECODE_PREVIEW;

            // Hand the next preview frame to the decode thread.
            final CameraManager cameraManager = CameraManager.instance;
            try {
                // Blocks this thread until the decode thread has created its handler. If
                // interrupted, the wait is abandoned, and the handler read next may still be null.
                decodeThread.ready.await();
            } catch (InterruptedException e) {}
            final DecodeHandler decodeHandler = decodeThread.handler;
            final Camera camera = CameraManager.camera;
            if (camera != null && cameraManager.previewing) {
                final PreviewFrameCallback previewCallback = cameraManager.previewCallback;
                // The next frame is routed to the decode thread as R.id.decode, which matches the
                // case DecodeHandler handles.
                previewCallback.handler = decodeHandler;
                previewCallback.message = R.id.decode;
                // A one-shot callback delivers a single frame. Otherwise every preview frame goes
                // to the callback until it is replaced.
                if (cameraManager.oneShotPreview) {
                    camera.setOneShotPreviewCallback(previewCallback);
                } else {
                    camera.setPreviewCallback(previewCallback);
                }
            }

            final CameraManager focusManager = CameraManager.instance;
            final Camera focusCamera = CameraManager.camera;
            if (focusCamera != null && focusManager.previewing) {
                final FocusCallback focusCallback = focusManager.focusCallback;
                // Focus completion comes back here as auto_focus, whose case re-arms autofocus for
                // as long as state stays START_DECODE_PREVIEW.
                focusCallback.handler = this;
                focusCallback.message = R.id.auto_focus;
                focusCamera.autoFocus(focusCallback);
            }

            activity.previewView.invalidate();
        }
    }

    @Override
    public void handleMessage(final Message message) {

        switch (message.what) {
            case R.id.auto_focus: {

                // Once state leaves START_DECODE_PREVIEW (after a success), the autofocus loop
                // stops re-arming.
                if (state == START_DECODE_PREVIEW) {
                    final CameraManager cameraManager = CameraManager.instance;
                    final Camera camera = CameraManager.camera;
                    if (camera != null && cameraManager.previewing) {
                        final FocusCallback focusCallback = cameraManager.focusCallback;
                        focusCallback.handler = this;
                        focusCallback.message = R.id.auto_focus;
                        camera.autoFocus(focusCallback);
                    }
                }

                break;
            }

            case R.id.decode_failed: {

                // Re-arms the frame callback the same way requestDecode does, without touching
                // autofocus, which keeps looping through its own case.
                state = START_DECODE_PREVIEW;
                final CameraManager cameraManager = CameraManager.instance;
                try {
                    decodeThread.ready.await();
                } catch (InterruptedException e) {}
                final DecodeHandler decodeHandler = decodeThread.handler;
                final Camera camera = CameraManager.camera;
                if (camera != null && cameraManager.previewing) {
                    final PreviewFrameCallback previewCallback = cameraManager.previewCallback;
                    previewCallback.handler = decodeHandler;
                    previewCallback.message = R.id.decode;
                    if (cameraManager.oneShotPreview) {
                        camera.setOneShotPreviewCallback(previewCallback);
                    } else {
                        camera.setPreviewCallback(previewCallback);
                    }
                }
                break;
            }

            case R.id.return_scan_result:

                // message.obj must be an Intent, and it is passed back as the activity's result.
                activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
                activity.finish();
                break;

            case R.id.open_url:

                final String url = (String) message.obj;
                // The action comes from a decoded constant, the URL from message.obj as a String.
                // The flag clears this activity from the task when the task is reset.
                activity.startActivity(new Intent(
                        TextDecoder.decodeText(unwrap("7p+IYcSJx5jDvMSJWmU2ZmlNU1Zac082eElOaGJtUnliMmxrTG1sdWRHVnVkQzVoWTNScGIyNHVWa2xGVjJiRHVzU0R4NXp1bjRqRWdRPT3HmMO8xIllYcSL"))
                        , Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                break;

            case R.id.decode_succeeded:

                // Back to START_DECODE, so a later restart_preview can arm again.
                state = START_DECODE;

                final Bundle bundle = message.getData();

                if (bundle != null) {

                    final Bitmap barcode = bundle.getParcelable(
                            TextDecoder.decodeText(unwrap("Ye6fiMSLx5jDvMSJWW1URWcyYkR1c1NEWW1GeVkyOWtaVjlpYVhSdFlYQm13N3JFZzhlVVk4U0THmMO8xInHnGXEjQ==")));
                }

                final Result rawResult = (Result) message.obj;

                // Vibrates for 200 ms only while the activity is resumed. The service name is
                // decoded first.
                if (activity.resumed) {

                    final Vibrator vibrator =
                            (Vibrator) activity.getSystemService(TextDecoder.decodeText(unwrap("x5plxI3HmMO8xIl3N3JEdXNTRlpzTzZ4SU4yYVdKeVlYUnZjbWJEdXNTRFlXSEVoUT09x5jDvMSJZWLEjw==")));
                    vibrator.vibrate(200L);
                }

                final String resultText = rawResult.getText();

                // isEmpty is true for null as well as "". Either way, the activity finishes below.
                if (TextUtils.isEmpty(resultText)) {
                    Toast.makeText(activity,
                            TextDecoder.decodeText(unwrap("x5run4jEj8eYw7zEiXc3ckhsTVNIWnNPNnhJUG1pYXZub0lIbHBMSG90S1ZtdzdyRWc4TzV4NWJFaHc9PceYw7zEiWPHnMSR")),
                            Toast.LENGTH_SHORT).show();

                } else {

                    // The text is handed to EventBus subscribers inside an event built with code
                    // 33221.
                    final AnalyticsEvent event = new AnalyticsEvent(33221);
                    event.text = resultText;
                    EventBus.getDefault().post(event);
                }

                activity.finish();
                break;

            case R.id.restart_preview:

                // Takes effect only if state is START_DECODE, because of the guard in
                // requestDecode.
                requestDecode();
                break;
        }

    }
}
