package app.task;

import android.view.MotionEvent;
import android.view.View;

// A touch gives the view focus and goes on to the view
public final class TouchListener implements View.OnTouchListener {

    public final int mode;
    public final View view;

    public TouchListener(int mode, View view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view.requestFocus();
        return false;
    }
}
