/*
 * Tells whether a view's resolved layout direction is right to left.
 */
package app.task;

import android.view.View;

public final class SearchViewUtils {

    public static boolean isLayoutRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
