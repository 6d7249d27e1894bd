/*
 * Lays out child views left to right in rows, and starts a new row whenever the next child would
 * cross the right padding, like words wrapping in a paragraph. onMeasure and onLayout walk the
 * visible children with the same wrap rule, so the height reported in measurement matches the
 * positions assigned in layout. Gaps between children and between rows come from two spacing
 * fields. These are read from XML attributes in density-independent units and converted to pixels
 * once at construction.
 */
package com.valvanix.dac_core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvanix.dac_core.AppResources;
import com.valvanix.dac_core.util.AppUtils;

public class FlowLayout extends ViewGroup {

    /**
     * Default gaps in dp. After initSpacing they hold pixels, so the conversion must happen only
     * once per instance.
     */
    private int horizontalSpacing = 2, verticalSpacing = 2;

    public FlowLayout(Context context) {
        super(context);
        initSpacing();
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read before initSpacing so that values from XML are converted to pixels
        // together with the defaults.
        readAttributes(attrs);
        initSpacing();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingW = this.getPaddingLeft();
        int paddingH = this.getPaddingTop();
        final int width = r - l;
        int h = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            // Wrap test, for example with width 300, left and right padding 10, spacing 4 px and
            // children 100 wide: children go at x 10 and 114. A third at 218 would need 218 + 100
            // + 10 = 328 > 300, so it moves to x 10 on a new row. That row is lowered by the
            // tallest height of the row above plus verticalSpacing.
            if (paddingW + w + getPaddingRight() > width) {
                paddingW = this.getPaddingLeft();
                paddingH += h + verticalSpacing;
                // The new row's height starts from this child alone. The following max keeps the
                // tallest child of the current row.
                h = child.getMeasuredHeight();
            }
            h = Math.max(child.getMeasuredHeight(), h);
            child.layout(paddingW, paddingH, paddingW + w, paddingH + child.getMeasuredHeight());
            paddingW += w + horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingW = this.getPaddingLeft();
        int paddingH = this.getPaddingTop();
        int h = 0;
        // resolveSize gives the exact size under EXACTLY, the smaller of 100 and the limit under
        // AT_MOST, and 100 when unspecified. Rows are wrapped against this width.
        int w = resolveSize(100, widthMeasureSpec);
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children are measured against this view's own specs with no padding subtracted,
            // using the width and height from their layout params.
            child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width), getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            final int cw = child.getMeasuredWidth();
            if (paddingW + cw + getPaddingRight() > w) {
                paddingW = this.getPaddingLeft();
                paddingH += h + verticalSpacing;
                h = child.getMeasuredHeight();
            }
            h = Math.max(child.getMeasuredHeight(), h);
            paddingW += cw + horizontalSpacing;
        }
        // Height is the top padding, plus every completed row with its vertical gap, plus the last
        // row and the bottom padding, then resolved against the height spec.
        this.setMeasuredDimension(w, resolveSize(paddingH + h + getPaddingBottom(), heightMeasureSpec));
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = null;
            try {
                array = getContext().obtainStyledAttributes(attrs, AppResources.styleable.FlowLayout);
                int indexCount = array.getIndexCount();
                for (int index = 0; index < indexCount; index++) {
                    int attr = array.getIndex(index);
                    if (attr == AppResources.styleable.FlowLayout_paddingH) {
                        // Values are read as plain integers and treated as dp by initSpacing.
                        horizontalSpacing = array.getInt(attr, horizontalSpacing);
                    } else if (attr == AppResources.styleable.FlowLayout_paddingV) {
                        verticalSpacing = array.getInt(attr, verticalSpacing);
                    }
                }
            } finally {
                if (array != null) {
                    array.recycle();
                }
            }
        }
    }

    private void initSpacing() {
        // In the layout editor the conversion is skipped, so the raw dp numbers are used as pixels
        // there.
        if (!isInEditMode()) {
            horizontalSpacing = (int) AppUtils.dpToPx(getContext(), horizontalSpacing);
            verticalSpacing = (int) AppUtils.dpToPx(getContext(), verticalSpacing);
        }
    }
}
