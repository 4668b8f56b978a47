/*
 * Forwards each candidate point that the decoder reports during a scan to the preview view,
 * unchanged, so the view can draw it.
 */
package viewfinder;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import app.client.browser.scan.view.PreviewView;

// Hands the points the decoder finds to the viewfinder
public final class FinderPointCallback implements ResultPointCallback {

    public final PreviewView previewView;

    public FinderPointCallback(PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        previewView.addPossibleResultPoint(point);
    }
}
