/*
 * Keeps the SearchView's suggestion drop-down lined up with its anchor whenever the observed
 * view's layout changes. It reads the search plate's left padding and the drop-down background's
 * padding. When the view is iconified by default, it also adds the dropdown item icon width and
 * text padding. From these it sets a horizontal offset, whose formula depends on layout direction,
 * and a width, whose formula is the same in both directions.
 */
package app.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;

import app.R;

/**
 * 功能：监听器，用于在布局发生变化时，调整 SearchView 下拉建议列表的位置和宽度。
 */
public final class SearchLayoutListener implements View.OnLayoutChangeListener {

    /**
     * The listener reads the SearchView's fields directly on every layout change.
     */
    public final SearchView searchView;

    public SearchLayoutListener(SearchView searchView) {
        this.searchView = searchView;
    }

    /**
     * 实现接口方法：
     * 当布局的尺寸或位置发生变化时，会调用此方法。
     * 在这里重新计算和设置下拉列表的位置与宽度。
     */
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        SearchView searchView = this.searchView;

        // 获取下拉列表的锚点视图。
        final View anchorView = searchView.mDropDownAnchor;

        // 只有当锚点视图的宽度大于1时，才进行布局调整。
        if (anchorView.getWidth() <= 1) {
            // An anchor 0 or 1 pixel wide returns early, leaving the drop-down's previous offset
            // and width in place.
            return;
        }

        // 获取SearchView的上下文及其资源，用于获取图标尺寸。
        final Context context = searchView.getContext();
        final Resources resources = context.getResources();

        // 左内边距，这是对齐的基准。
        final int textViewPaddingLeft = searchView.mSearchPlate.getPaddingLeft();

        // 准备一个 Rect 对象，用于接收下拉背景的内边距。
        final Rect rect = new Rect();

        final boolean isLayoutRtl = SearchViewUtils.isLayoutRtl(searchView);

        int iconOffset = 0; // 为提示图标预留的总水平偏移像素。
        // iconOffset stays 0 when the view is not iconified by default, so the icon then adds
        // nothing to either the offset or the width.
        if (searchView.mIconifiedByDefault) {
            // 图标本身的宽度。
            final int iconWidth = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width);
            // 图标与文字之间的内边距。
            final int iconMarginRight = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left);
            iconOffset = iconWidth + iconMarginRight;
        }

        final AutoCompleteTextView dropDownView = searchView.mSearchSrcTextView;

        // 从下拉列表的背景中获取其内边距信息。
        dropDownView.getDropDownBackground().getPadding(rect);

        // 计算横向偏移量。
        int horizontalOffset;

        // Example for LTR: plate padding 16, background left padding 8 and no icon give 16 - (8 +
        // 0) = 8. For RTL, the same background gives -8 whatever the plate padding is.
        if (isLayoutRtl) {
            // RTL（从右到左）布局下，偏移量为负的背景左内边距。
            horizontalOffset = -rect.left;
        } else {
            // LTR（从左到右）布局下，偏移量 = 左内边距 - (背景左内边距 + 图标总宽度)。
            horizontalOffset = textViewPaddingLeft - (rect.left + iconOffset);
        }

        dropDownView.setDropDownHorizontalOffset(horizontalOffset);

        // 计算下拉列表的宽度：锚点宽度加上背景左右内边距和图标偏移，再减去左内边距。
        final int dropDownWidth = anchorView.getWidth() + rect.left + rect.right + iconOffset - textViewPaddingLeft;

        dropDownView.setDropDownWidth(dropDownWidth);
    }
}
