/*
 * Grid RecyclerView that chooses its column count from its own measured width. Each constructor
 * reads an optional columnWidth attribute and installs a one-span GridLayoutManager. onMeasure
 * then sets the span count to the width divided by that column width, with a minimum of one.
 */
package com.dalrolia.simpleimagegallery.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitRecyclerView extends RecyclerView {
    private GridLayoutManager manager;
    /**
     * -1 means no column width was given, so onMeasure leaves the grid at one column.
     */
    private int columnWidth = -1;

    public AutoFitRecyclerView(Context context) {
        super(context);
        initialize(context, null);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Index 0 refers to the single entry in attrsArray. If the attribute is absent, the
            // value stays -1.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        manager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(manager);
    }
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division: a width of 1080 px with 300 px columns gives 3 spans. A width of
            // 200 px gives 0, which is raised to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            manager.setSpanCount(spanCount);
        }
    }
}
