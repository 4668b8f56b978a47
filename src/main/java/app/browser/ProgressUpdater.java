/*
 * On each animation frame, copies the animated integer into the host's progress field and its
 * progress bar, so the two stay equal for ProgressListener to read.
 */
package app.browser;

import android.animation.ValueAnimator;

// Puts the animated value into the host's progress and progress bar (0 BrowserView, 1 WebViewConfigurator)
public final class ProgressUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;
    public final Object host;

    public ProgressUpdater(int mode, Object host) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values, as ValueAnimator.ofInt does; a float animator
        // would fail this cast.
        int value = (Integer) animation.getAnimatedValue();
        if (mode == 0) {
            BrowserView b = (BrowserView) host;
            b.progress = value;
            b.progressBar.setProgress(value);
        } else {
            WebViewConfigurator c = (WebViewConfigurator) host;
            c.progress = value;
            c.progressBar.setProgress(value);
        }
    }
}
