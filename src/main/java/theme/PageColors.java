package theme;

import android.app.Activity;

import pnmu.vby2.R;

public final class PageColors {

    // The top bar and the status bar take the page's colour
    public static void applyTopColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
        activity.findViewById(R.id.toolbar).setBackgroundColor(color);
    }
}
