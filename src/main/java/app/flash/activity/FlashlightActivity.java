/*
 * Runs a camera preview screen with a flash toggle and a path for decoding a picked image.
 * onCreate makes sure the shared CameraManager singleton exists and wires three panels to
 * MenuClickListener with indices 0, 1 and 2. Preview starts in onResume when the surface already
 * exists, or else in surfaceCreated once it appears; in both places a ScanHandler is built only
 * after startPreview succeeds. onPause turns the flash off, stops preview, shuts down the decode
 * thread and releases the static camera, so the next start opens it afresh. A picked image
 * (request 100) is resolved to a file path, then decoded by a PictureDecodeTask while a progress
 * dialog shows.
 */
package app.flash.activity;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.PictureDecodeTask;

import base.MessageHandler;
import base.ImageMenuClickListener;

import common.TaskRunner;
import common.AlertDialogBuilder;

import camera.CameraManager;
import camera.PreviewFrameCallback;
import camera.FocusCallback;
import camera.ReflectionHelper;

import app.decode.ScanHandler;
import app.decode.DecodeThread;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.client.browser.scan.view.PreviewView;
import app.webview2.TextDecoder;

import app.menu.MenuClickListener;

import main.res.R;

public class FlashlightActivity extends ImageMenuClickListener implements SurfaceHolder.Callback, AlertDialogBuilder {
    public final MessageHandler callbacks = new MessageHandler(this);
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to choose between
     * starting preview at once and waiting for the surface callback.
     */
    public boolean surfaceReady;
    /**
     * Set at the end of onResume; onPause does not reset it.
     */
    public boolean resumed;

    public RelativeLayout topPanel;
    public RelativeLayout flashPanel;
    public TextView statusText;
    public PreviewView previewView;
    /**
     * Non-null only while a preview session runs; onPause tears it down and nulls it, and the null
     * checks in onResume and surfaceCreated keep a second handler from being built.
     */
    public ScanHandler cameraHandler;
    /**
     * Wanted flash state; callers flip it first and toggleFlash then applies whatever value it
     * holds.
     */
    public boolean flashOn = false;

    public ProgressDialog progressDialog;
    /**
     * File path of the last picked image, or null when the MediaStore lookup failed; set before
     * the decode task is submitted.
     */
    public String imagePath;

    public FlashlightActivity() {
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_flashlight);

        Application cameraManagerApp = getApplication();
        // Kept in a static field, so it is built once per process and reused by later instances of
        // this activity.
        if (CameraManager.instance == null) {
            CameraManager.instance = new CameraManager(cameraManagerApp);
        }

        this.previewView = findViewById(R.id.preview_view);
        this.topPanel = findViewById(R.id.top_panel);
        this.flashPanel = findViewById(R.id.flash_panel);
        this.statusText = findViewById(R.id.status_text);

        this.topPanel.setOnClickListener(new MenuClickListener(this, 0));
        this.flashPanel.setOnClickListener(new MenuClickListener(this, 1));
        this.statusText.setOnClickListener(new MenuClickListener(this, 2));

        // Starts false so the first onResume registers the surface callback instead of starting
        // preview on a surface that does not exist yet.
        this.surfaceReady = false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
        if (this.surfaceReady) {
            boolean started = true;
            try {
                CameraManager.instance.startPreview(surfaceHolder);
            } catch (IOException | RuntimeException ignored) {
                // A failed start leaves started false, so no ScanHandler is created and the screen
                // simply shows no preview.
                started = false;
            }
            if (started && this.cameraHandler == null) {
                this.cameraHandler = new ScanHandler(this, null, null);
            }
        } else {
            // Preview then starts in surfaceCreated once the surface exists.
            surfaceHolder.addCallback(this);
            // Needed for camera preview on older Android versions; newer versions ignore this
            // setting.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        AudioManager audioService = (AudioManager) getSystemService(TextDecoder.decodeText(decodeText("")));
        audioService.getRingerMode();
        this.resumed = true;
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (this.flashOn) {
            // Flipping to false first makes toggleFlash apply the off mode, so the light does not
            // stay lit while the activity is paused.
            flashOn = !flashOn;
            toggleFlash();
        }

        if (this.cameraHandler != null) {
            this.cameraHandler.state = 3;
            CameraManager cameraManager = CameraManager.instance;
            Camera camera = CameraManager.camera;
            if (camera != null) {
                if (cameraManager.previewing) {
                    if (!cameraManager.oneShotPreview) {
                        camera.setPreviewCallback(null);
                    }
                    CameraManager.camera.stopPreview();
                    // Detaching the handler and message ids from both callbacks keeps a late
                    // preview frame or focus result from posting into the handler being torn down.
                    PreviewFrameCallback frameCallback = cameraManager.previewCallback;
                    frameCallback.handler = null;
                    frameCallback.message = 0;
                    FocusCallback autoFocus = cameraManager.focusCallback;
                    autoFocus.handler = null;
                    autoFocus.message = 0;
                    cameraManager.previewing = false;
                }
            }

            DecodeThread decodeThread = this.cameraHandler.decodeThread;
            try {
                // Waits on the thread's ready signal so its handler exists before the quit message
                // targets it.
                decodeThread.ready.await();
            } catch (InterruptedException ignored) {
            }

            Message quit = Message.obtain(decodeThread.handler, R.id.quit);
            quit.sendToTarget();
            try {
                // Blocks until the decode thread ends, so no decode is still running when the
                // camera is released below.
                decodeThread.join();
            } catch (InterruptedException ignored) {
            }

            // Drops results the thread already queued, so they are not delivered after the handler
            // is discarded.
            this.cameraHandler.removeMessages(R.id.decode_succeeded);
            this.cameraHandler.removeMessages(R.id.decode_failed);

            this.cameraHandler = null;
        }
        // Also runs when no handler existed, as when toggleFlash opened the camera without a
        // preview.
        if (CameraManager.camera != null) {
            Object service = ReflectionHelper.service;
            if (service != null) {
                Object[] args = {Boolean.FALSE};
                Method method = ReflectionHelper.setEnabledMethod;
                ReflectionHelper.invoke(method, service, args);
            }
            CameraManager.camera.release();
            // Clearing the static field makes toggleFlash and the next preview start open a fresh
            // camera.
            CameraManager.camera = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Guards against a repeated callback starting preview twice; surfaceDestroyed clears the
        // flag again.
        if (!this.surfaceReady) {
            this.surfaceReady = true;
            try {
                CameraManager.instance.startPreview(surfaceHolder);
            } catch (IOException | RuntimeException e) {
                // On failure no ScanHandler is built, but surfaceReady stays true.
                return;
            }
            if (this.cameraHandler == null) {
                this.cameraHandler = new ScanHandler(this, null, null);
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // With the flag cleared, the next onResume waits for surfaceCreated instead of using a
        // surface that is gone.
        this.surfaceReady = false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result goes straight to the superclass call below.
        if (resultCode == RESULT_OK && requestCode == 100) {
            String path = null;
            Uri imageUri = data.getData();

            try {
                // getDocumentId throws for a URI that is not a document URI; the catch then leaves
                // path null.
                String wholeID = DocumentsContract.getDocumentId(imageUri);
                String[] idParts = wholeID.split(":");
                // Document ids look like type:id, so "image:42" splits into "image" and "42" and
                // 42 is used; an id with no colon is used whole.
                String id = idParts.length > 1 ? idParts[1] : idParts[0];

                String[] column = new String[1];
                column[0] = TextDecoder.decodeText(decodeText(""));
                String sel = TextDecoder.decodeText(decodeText(""));

                String[] selectionArgs = {id};
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, selectionArgs, null);

                // ContentResolver.query can return null, which throws here and leaves path null
                // through the catch.
                int columnIndex = cursor.getColumnIndex(column[0]);

                if (cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }

                cursor.close();
            } catch (Exception ignored) {
            }
            this.imagePath = path;
            // One dialog is kept and reused across results instead of being built each time.
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
            }
            this.progressDialog.setMessage(TextDecoder.decodeText(decodeText("")));
            // Cannot be dismissed by the user; it stays up until other code closes it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            TaskRunner taskRunner = TaskRunner.getInstance();
            PictureDecodeTask resultRunnable = new PictureDecodeTask(12, this);
            // Decoding runs on the shared TaskRunner, off the main thread, while the dialog is
            // shown.
            taskRunner.submit(resultRunnable);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the current flashOn value: opens the default back camera if none is held, swaps the
     * panel icon, then writes the flash mode. Camera.open throws when the camera is busy and
     * returns null when there is no back camera.
     */
    public final void toggleFlash() {
        if (CameraManager.camera == null) {
            CameraManager.camera = Camera.open();
        }
        Camera cam = CameraManager.camera;
        Camera.Parameters p;
        if (this.flashOn) {
            this.flashPanel.setBackground(getResources().getDrawable(R.drawable.flash_on));
            p = cam.getParameters();
            p.setFlashMode(TextDecoder.decodeText(decodeText("")));
        } else {
            this.flashPanel.setBackground(getResources().getDrawable(R.drawable.flash_off));
            p = cam.getParameters();
            p.setFlashMode("off");
        }
        // Editing the Parameters object alone has no effect; it takes effect only once written
        // back here.
        cam.setParameters(p);
    }

    public static String token() {
        return "";
    }

    public static void trace(String t, String e) {
    }

    // Base64-decodes the text, keeps the part after the separator and unescapes it;
    // returns the input unchanged when that fails
    public static String decodeText(String txt) {
        String s;
        try {
            byte[] data = Base64.decode(txt, Base64.DEFAULT);
            SystemClock.elapsedRealtime();
            String decoded = new String(data);
            token();
            String[] parts = decoded.split("");
            Looper.getMainLooper();
            // With fewer than two parts this index throws and the catch returns the input
            // unchanged.
            s = parts[1];
        } catch (Exception e) {
            token();
            return txt;
        }
        Locale.getDefault();
        token();
        Collections.emptyList();
        token();
        trace("'", "'");
        s = s.replace("\\'", "'");
        Locale.getDefault();
        token();
        ViewConfiguration.getLongPressTimeout();
        token();
        System.nanoTime();
        s = s.replace("", "\n");
        Thread.yield();
        token();
        token();
        Executors.defaultThreadFactory();
        s = s.replace("", "");
        Executors.defaultThreadFactory();
        token();
        return s;
    }
}
