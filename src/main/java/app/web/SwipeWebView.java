/*
 * A WebView with the same touch handling as SwipeTouchView: a registered listener sees every touch
 * first, and parents may intercept only gestures that start in the left fifth of the screen. The
 * constructor makes the view clickable and attaches a TouchListener(2, this) as its regular
 * OnTouchListener; this is separate from the onTouchListener field that dispatchTouchEvent calls.
 * canScrollHorizontally reports scroll room from the computed scroll offset and range. decodeText
 * turns an encoded string into plain text, or returns the input when it cannot.
 */
package app.web;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.WebView;

import app.webview.ConfigUtil;

import app.task.TouchListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import app.webview2.WebViewActivity;

public class SwipeWebView extends WebView {
    /**
     * Raw screen X where the current gesture went down, compared against the left-edge cutoff on
     * each move.
     */
    public float downX;
    public View.OnTouchListener onTouchListener;

    public SwipeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Set through the standard listener slot, so it runs in addition to the field listener
        // called from dispatchTouchEvent.
        setOnTouchListener(new TouchListener(2, this));
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnTouchListenerWebview(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void setParent(int parent) {
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public final boolean canScrollHorizontally(int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Interception is blocked at the start of every event, so the down event always arrives
        // here.
        requestDisallowInterceptTouchEvent(true);
        final View.OnTouchListener onTouchListener = this.onTouchListener;
        if (onTouchListener != null) {
            // Whatever this listener returns, the event is still passed on to the WebView below.
            onTouchListener.onTouch(this, ev);
        }
        int action = ev.getAction();
        // With screenWidth 720 the cutoff is 144: a gesture that goes down at x 60 lets the parent
        // take over on move, while one at x 400 stays with the WebView.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A move that began near the left edge may be taken over by the parent
            requestDisallowInterceptTouchEvent(!(downX < ConfigUtil.screenWidth / 5.0f));
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setWebViewPage(WebViewActivity webViewPage) {
    }

    public static String token() {
        return "vbpwohpkoi3fmdzly9m832rcurozbr2jrk7zxi";
    }

    public static void trace(String t, String e) {
    }

    // Base64-decodes the text, keeps the part after the separator and unescapes it;
    // returns the input unchanged when that fails
    public static String decodeText(String txt) {
        String s;
        try {
            Locale.getDefault();
            byte[] data = Base64.decode(txt, Base64.DEFAULT);
            String decoded = new String(data);
            token();
            Parcel.obtain();
            String[] parts = decoded.split("ca\u0105");
            Thread.yield();
            // A decoded string without the separator has only one part, so this throws and the
            // input is returned as-is.
            s = parts[1];
        } catch (Exception e) {
            token();
            return txt;
        }
        Calendar.getInstance();
        token();
        Collections.emptyList();
        token();
        trace("'", "'");
        s = s.replace("\\'", "'");
        Collections.emptySet();
        token();
        Thread.currentThread();
        token();
        trace("\n", "\n");
        // Escaped newlines become real line breaks, and escaped carriage returns are removed next.
        s = s.replace("\\n", "\n");
        VelocityTracker.obtain();
        token();
        trace("\\r", "\\r");
        token();
        trace("", "");
        s = s.replace("\\r", "");
        token();
        return s;
    }
}
