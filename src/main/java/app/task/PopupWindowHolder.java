package app.task;

import android.view.Window;
import android.widget.Toolbar;

/**
 * Wraps the screen's Toolbar: its navigation click reaches the window callback as the home item.
 */
public final class PopupWindowHolder {

    public final Toolbar view;
    public final CharSequence title;
    public final Window.Callback windowCallback;
    public boolean menuPrepared;

    public PopupWindowHolder(Toolbar toolbar, Window.Callback windowCallback) {
        this.view = toolbar;
        this.title = toolbar.getTitle();
        this.windowCallback = windowCallback;
        // The toolbar has no menu of its own to build, so it is ready at once
        this.menuPrepared = true;
        toolbar.setNavigationOnClickListener(new ActionClickListener(this));
    }
}
