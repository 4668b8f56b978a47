/*
 * Holds the screen size, taken once from the display metrics when the object is built, and the
 * preview format and size, which stay unset until read is called with an opened camera.
 */
package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

// The screen's size, and the preview's size and format as the camera reports them
public final class CameraConfig {

    public final Point screenResolution;
    public Point cameraResolution;
    public int previewFormat;
    public String previewFormatString;

    public CameraConfig(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Takes the camera's current values; a parameter changed later is not seen here until read
     * runs again.
     */
    public void read(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        previewFormat = parameters.getPreviewFormat();
        previewFormatString = parameters.get("preview-format");
        Camera.Size size = parameters.getPreviewSize();
        cameraResolution = new Point(size.width, size.height);
    }
}
