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
    public final AutoCompleteTextView mSearchSrcTextView;
    // The plate that holds the query text
    public final LinearLayout mSearchPlate;
    // The anchor that the suggestions drop down from
    public final View mDropDownAnchor;
    // Iconified by default
    public boolean mIconifiedByDefault = true;
    // The query text's focus listener
    public View.OnFocusChangeListener mOnQueryTextFocusChangeListener;

    public SearchView(Context context) {
        super(context);
        mSearchPlate = new LinearLayout(context);
        mSearchSrcTextView = new AutoCompleteTextView(context);
        mDropDownAnchor = new View(context);
        mSearchPlate.addView(mSearchSrcTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mSearchPlate, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mDropDownAnchor, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mDropDownAnchor.setId(View.generateViewId());
        mSearchSrcTextView.setDropDownAnchor(mDropDownAnchor.getId());
        mSearchSrcTextView.setOnFocusChangeListener(new SearchFocusListener(this, 0));
        mDropDownAnchor.addOnLayoutChangeListener(new SearchLayoutListener(this));
    }

    public void setOnQueryTextFocusChangeListener(View.OnFocusChangeListener listener) {
        mOnQueryTextFocusChangeListener = listener;
    }
}
