/*
 * Listens for the end of a progress animation and hides the host's progress bar once the host's
 * progress has reached 100.
 */
package app.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ProgressBar;

// When the progress animation ends at 100 the bar hides (0 BrowserView, 1 WebViewConfigurator)
public final class ProgressListener extends AnimatorListenerAdapter {

    public final int mode;
    public final Object host;

    public ProgressListener(int mode, Object host) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        int progress;
        ProgressBar bar;
        // Mode 0 expects a BrowserView host and every other mode a WebViewConfigurator; a
        // mismatched host fails the cast.
        if (mode == 0) {
            progress = ((BrowserView) host).progress;
            bar = ((BrowserView) host).progressBar;
        } else {
            progress = ((WebViewConfigurator) host).progress;
            bar = ((WebViewConfigurator) host).progressBar;
        }
        // An animation that ends short of 100, such as one run from 0 to 95, leaves the bar
        // showing.
        if (progress == 100) {
            bar.setVisibility(View.GONE);
        }
    }
}
