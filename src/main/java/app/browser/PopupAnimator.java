/*
 * Schedules a dismiss of the popup three seconds after start is called.
 */
package app.browser;

import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

// Hides a shown popup again after a short while
public final class PopupAnimator implements Runnable {

    public static final long DELAY_MS = 3000;

    public final PopupWindow popup;

    public PopupAnimator(PopupWindow popup) {
        this.popup = popup;
    }

    public void start() {
        // The handler is bound to the main looper, so start may be called from any thread while
        // run still happens on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(this, DELAY_MS);
    }

    @Override
    public void run() {
        // A popup that is already closed is left alone.
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
