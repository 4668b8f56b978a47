package camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

// Passes one preview frame to the handler as (message, width, height, bytes), then forgets the handler
public final class PreviewFrameCallback implements Camera.PreviewCallback {

    public final CameraConfig config;
    public Handler handler;
    public int message;

    public PreviewFrameCallback(CameraConfig config) {
        this.config = config;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (handler != null) {
            Point size = config.cameraResolution;
            handler.obtainMessage(message, size.x, size.y, data).sendToTarget();
            handler = null;
        }
    }
}
