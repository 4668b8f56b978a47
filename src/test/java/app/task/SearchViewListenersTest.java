/*
 * Tests two behaviours of the appcompat SearchView by reaching its package-visible fields: a focus
 * listener set on the SearchView is called with the SearchView itself as the view, and laying out
 * the drop-down anchor sets the suggestion drop-down's horizontal offset and width from the plate
 * padding, the background's insets and the icon width.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchViewListenersTest {

    static SearchView searchView() {
        // A set-up activity hosts the view so it is attached to a window and can take focus.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchView searchView = new SearchView(activity);
        activity.setContentView(searchView);
        return searchView;
    }

    @Test
    public void queryFocusReachesTheListenerSetOnTheSearchView() {
        SearchView searchView = searchView();
        List<Object> seen = new ArrayList<>();
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            seen.add(view);
            seen.add(hasFocus);
        });
        searchView.mSearchSrcTextView.requestFocus();
        assertSame(searchView, seen.get(0));
        assertEquals(true, seen.get(1));
        searchView.mSearchSrcTextView.clearFocus();
        // Each focus change adds two entries, so entries 2 and 3 come from clearFocus.
        assertEquals(false, seen.get(3));
    }

    static void layOutAnchor(SearchView searchView, int width) {
        searchView.mDropDownAnchor.layout(0, 0, width, 40);
    }

    @Test
    public void anchorLayoutPlacesAndSizesTheDropDown() {
        SearchView searchView = searchView();
        float density = searchView.getResources().getDisplayMetrics().density;
        // The icon width is 32 dp plus 8 dp, each rounded separately; at density 1 that is 40.
        int icon = Math.round(32 * density) + Math.round(8 * density);
        searchView.mSearchPlate.setPadding(10, 0, 0, 0);
        searchView.mSearchSrcTextView.setDropDownBackgroundDrawable(new InsetDrawable(new ColorDrawable(), 5, 0, 7, 0));

        layOutAnchor(searchView, 200);
        // Iconified by default and left to right: offset = padding 10 - (left inset 5 + icon 40) =
        // -35 and width = 200 + 5 + 7 + 40 - 10 = 252 at density 1.
        assertEquals(10 - (5 + icon), searchView.mSearchSrcTextView.getDropDownHorizontalOffset());
        assertEquals(200 + 5 + 7 + icon - 10, searchView.mSearchSrcTextView.getDropDownWidth());

        // Not iconified by default, the icon no longer counts: offset 10 - 5 = 5 and width 300 +
        // 12 - 10 = 302.
        searchView.mIconifiedByDefault = false;
        layOutAnchor(searchView, 300);
        assertEquals(10 - 5, searchView.mSearchSrcTextView.getDropDownHorizontalOffset());
        assertEquals(300 + 5 + 7 - 10, searchView.mSearchSrcTextView.getDropDownWidth());

        searchView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layOutAnchor(searchView, 250);
        // Right to left, the offset is only the negated left inset, whatever the padding or icon.
        assertEquals(-5, searchView.mSearchSrcTextView.getDropDownHorizontalOffset());

        // An anchor only 1 pixel wide does not resize the drop-down, so the width from the 250
        // layout, 252, stays.
        layOutAnchor(searchView, 1);
        assertEquals(250 + 5 + 7 - 10, searchView.mSearchSrcTextView.getDropDownWidth());
    }
}
