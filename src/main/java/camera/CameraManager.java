package camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

// The scanner's camera
public final class CameraManager {

    public static CameraManager instance;
    public static Camera camera;

    public final CameraConfig config;
    public final PreviewFrameCallback previewCallback;
    public final FocusCallback focusCallback = new FocusCallback();
    // Each frame request takes one frame
    public final boolean oneShotPreview = true;
    public boolean previewing;
    public Rect framingRect;
    public Rect framingRectInPreview;

    public CameraManager(Context context) {
        config = new CameraConfig(context);
        previewCallback = new PreviewFrameCallback(config);
    }

    // Opens the camera, shows its preview on the surface and reads its configuration
    public void startPreview(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        config.read(camera);
    }

    // The square in the middle of the screen that a code is read from
    public Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = config.screenResolution;
            int side = Math.min(screen.x, screen.y) * 3 / 4;
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }
}
