/*
 * Lays out children left to right and wraps to a new row when the next child would pass the inner
 * width, like a flow of tags. onMeasure walks the visible children to find the widest row and the
 * summed row heights, adding mHorizontalMargin between items in a row and mVerticalMargin between
 * rows. onLayout repeats the same walk and places each child at a running x/y cursor. Children
 * must carry MarginLayoutParams, which the generateLayoutParams overrides supply, because both
 * passes cast to that type.
 */
package com.rensafen.simplelife.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.rensafen.simplelife.R;

public class AutoWrapLineLayout extends ViewGroup {

    /**
     * Gap added between neighbouring children in one row; mVerticalMargin is the gap between rows.
     */
    protected float          mHorizontalMargin = 0;
    protected float          mVerticalMargin   = 0;

    public AutoWrapLineLayout(Context context) {
        this(context, null);
    }

    public AutoWrapLineLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoWrapLineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoWrapLineLayout);
        // Both gaps are in pixels, defaulting to 0.
        mHorizontalMargin = ta.getDimension(R.styleable.AutoWrapLineLayout_horizontalMargin, 0);
        mVerticalMargin = ta.getDimension(R.styleable.AutoWrapLineLayout_verticalMargin, 0);
        ta.recycle();
    }

    /**
     * Tracks the current row in messureWidth/messureHeight and the finished rows in width/height,
     * while lines counts the items already in the current row. Example: with an inner width of
     * 300, a horizontal gap of 10 and three children 100 wide, the second child gives 200 + 10 =
     * 210 and stays; the third gives 310 + 10 > 300 and starts a new row of width 100.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int lines = 0;
        int width = 0;
        int height = 0;

        int messureWidth = 0;
        int messureHeight = 0;

        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);

            // A gone child is skipped, but if it is the last one the pending row must still be
            // added to the totals, since below that only happens for a visible last child.
            if (child.getVisibility() == View.GONE) {
                if (index == childCount - 1) {
                    height += messureHeight;
                    width = Math.max(width, messureWidth);
                }
                continue;
            }
            // The child's margins are added to its measured size, so rows are compared with
            // margins included.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childMeasureWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childMeasureHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            int newWidth = messureWidth + childMeasureWidth;
            float hMarginWidth = lines > 0 ? mHorizontalMargin : 0;
            // The gap counts only when the row already holds an item, so a lone child never wraps
            // because of the gap.
            if (newWidth + hMarginWidth > widthSize - getPaddingLeft() - getPaddingRight()) {
                width = Math.max(width, messureWidth);
                // Closing a row adds its height plus the row gap, and the current child becomes
                // the first item of the new row.
                height += messureHeight + mVerticalMargin;
                messureWidth = childMeasureWidth;
                messureHeight = childMeasureHeight;
                lines = 0;
            } else {
                messureWidth = lines > 0 ? (int)(newWidth + mHorizontalMargin) : newWidth;
                messureHeight = Math.max(messureHeight, childMeasureHeight);
            }
            // The last row is never closed by a wrap, so it is folded into the totals here.
            if (index == childCount - 1) {
                width = Math.max(messureWidth, width);
                height += messureHeight;
            }
            lines++;
        }
        // In EXACTLY mode the given size wins. Otherwise the content size plus padding is used,
        // without clamping to the spec's size.
        width = widthMode == MeasureSpec.EXACTLY ? widthSize : width + getPaddingLeft() + getPaddingRight();
        height = heightMode == MeasureSpec.EXACTLY ? heightSize : height + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    /**
     * paddingLeft and paddingTop act as the x and y cursor for the next child and start at the
     * padding. maxChildHeight is the tallest item in the current row and sets how far a wrap steps
     * down.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int lineCount = 0;
        int maxChildHeight = 0;

        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if(child.getVisibility() == View.GONE){
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int itemWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;

            int itemLine = itemWidth + getPaddingRight();
            // Wraps when the cursor plus the child plus the right padding would pass the layout's
            // width; the horizontal gap is not part of this test.
            if (itemLine + paddingLeft > width) {
                paddingLeft = getPaddingLeft();
                paddingTop += maxChildHeight + mVerticalMargin;
                maxChildHeight = 0;
                lineCount = 0;
            }

            // The child is placed inside its left and top margins; these four values are its left,
            // top, right and bottom edges.
            int cr = lp.leftMargin + paddingLeft;
            int ct = lp.topMargin + paddingTop;
            int cb = lp.leftMargin + paddingLeft + child.getMeasuredWidth();
            int cd = lp.topMargin + paddingTop + child.getMeasuredHeight();

            child.layout(cr, ct, cb, cd);

            // layout左侧及子控件偏移
            paddingLeft += itemWidth;
            int itemHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;

            // Moves the cursor past the horizontal gap unless lineCount equals childCount - 1.
            paddingLeft = (lineCount == childCount - 1) ? paddingLeft : (int)(paddingLeft + mHorizontalMargin);
            maxChildHeight = Math.max(maxChildHeight, itemHeight);
            lineCount++;
        }
    }

    /**
     * These overrides give every child MarginLayoutParams, which the casts in onMeasure and
     * onLayout rely on.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
