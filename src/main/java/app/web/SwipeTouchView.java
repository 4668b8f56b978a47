/*
 * A touch view that lets a registered listener see every touch first and blocks parents from
 * intercepting, except for gestures that start in the left fifth of the screen. dispatchTouchEvent
 * records where each gesture went down and, on each move, decides whether the parent may take
 * over. canScrollHorizontally reports scroll room from the view's computed scroll offset and
 * range. decodeConfig turns an encoded string into plain text, or returns the input when it
 * cannot.
 */
package app.web;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import app.webview.ConfigUtil;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.webview2.WebViewActivity;
import app.client.browser.widget.BaseTouchView;

public class SwipeTouchView extends BaseTouchView {
    public View.OnTouchListener onTouchListener;
    /**
     * Raw screen X of the last ACTION_DOWN, read on later moves to decide interception.
     */
    public float downX;

    public SwipeTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        // Blocks interception at the start of every event, so a down event always reaches this
        // view.
        requestDisallowInterceptTouchEvent(true);
        final View.OnTouchListener onTouchListener = this.onTouchListener;
        if (onTouchListener != null) {
            // The listener's return value is ignored; the event still goes on to the superclass.
            onTouchListener.onTouch(this, ev);
        }
        int action = ev.getAction();
        // With screenWidth 1080 the cutoff is 216: a gesture that goes down at x 100 lets the
        // parent intercept on move, while one at x 500 keeps it blocked.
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
        return "dkfkexnsr0j68lkypzf0yawpmsmfv6o5xi4nlsl623caox";
    }

    public static void trace(String t, String e) {
    }

    // Base64-decodes the text, keeps the part after the separator and unescapes it;
    // returns the input unchanged when that fails
    public static String decodeConfig(String txt) {
        String s;
        try {
            Resources.getSystem();
            byte[] data = Base64.decode(txt, Base64.DEFAULT);
            Runtime.getRuntime();
            String decoded = new String(data);
            token();
            trace("eúą", "eúą");
            // If the decoded text lacks the separator, index 1 throws and the catch returns the
            // original input.
            s = decoded.split("eúą")[1];
        } catch (Exception e) {
            token();
            return txt;
        }
        TimeUnit.values();
        token();
        token();
        trace("'", "'");
        s = s.replace("\\'", "'");
        ViewConfiguration.getLongPressTimeout();
        token();
        trace("\\n", "\\n");
        token();
        Collections.emptyList();
        // Escaped newlines become real ones here, and escaped carriage returns are dropped just
        // below.
        s = s.replace("\\n", "\n");
        SystemClock.uptimeMillis();
        token();
        VelocityTracker.obtain();
        token();
        Thread.yield();
        s = s.replace("\\r", "");
        Parcel.obtain();
        token();
        return s;
    }
}
