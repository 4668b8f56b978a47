/*
 * Draws the scanner's viewfinder: a green outline at the camera's framing rectangle and yellow
 * dots at candidate points reported while decoding. Points may arrive from any thread, so the list
 * is shared under a lock. Each point is drawn once and then dropped.
 */
package app.client.browser.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import camera.CameraManager;

// The viewfinder over the camera preview: the framing rectangle and the possible result points
public final class PreviewView extends View {

    public final List<ResultPoint> possibleResultPoints = new ArrayList<>();
    private final Paint paint = new Paint();

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
        }
        // postInvalidate, unlike invalidate, may be called off the main thread.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until the camera manager exists.
        if (CameraManager.instance == null) {
            return;
        }
        Rect frame = CameraManager.instance.getFramingRect();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        canvas.drawRect(frame, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                // Point coordinates are taken relative to the frame: a point at (10, 20) in a
                // frame whose corner is at (100, 200) is drawn at (110, 220).
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6, paint);
            }
            possibleResultPoints.clear();
        }
    }
}
