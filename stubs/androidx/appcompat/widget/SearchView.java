/*
 * Stand-in for appcompat's SearchView, which no registry here serves. It holds only the fields
 * that the project's code reads, and joins the project's two listeners as the real widget does.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import app.task.SearchFocusListener;
import app.task.SearchLayoutListener;

public class SearchView extends LinearLayout {

    // The query text
    public final AutoCompleteTextView p;
    // The plate that holds the query text
    public final LinearLayout r;
    // The anchor that the suggestions drop down from
    public final View x;
    // Iconified by default
    public boolean Q = true;
    // The query text's focus listener
    public View.OnFocusChangeListener O;

    public SearchView(Context context) {
        super(context);
        r = new LinearLayout(context);
        p = new AutoCompleteTextView(context);
        x = new View(context);
        r.addView(p, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(r, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(x, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        x.setId(View.generateViewId());
        p.setDropDownAnchor(x.getId());
        p.setOnFocusChangeListener(new SearchFocusListener(this, 0));
        x.addOnLayoutChangeListener(new SearchLayoutListener(this));
    }

    public void setOnQueryTextFocusChangeListener(View.OnFocusChangeListener listener) {
        O = listener;
    }
}
