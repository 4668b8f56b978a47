package camera;

import android.hardware.Camera;
import android.os.Handler;

// Passes the focus result to the handler after a pause, then forgets the handler
public final class FocusCallback implements Camera.AutoFocusCallback {

    public static final long INTERVAL_MS = 1500L;

    public Handler handler;
    public int message;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(message, success), INTERVAL_MS);
            handler = null;
        }
    }
}
