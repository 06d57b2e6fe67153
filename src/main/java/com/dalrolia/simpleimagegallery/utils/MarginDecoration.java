/*
 * Converts 4 dp to pixels once, from the display density, and sets that offset on all four sides
 * of each item, so two neighbouring items end up twice the margin apart.
 */
package com.dalrolia.simpleimagegallery.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a small margin of 4 dp around every item of a list.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    public MarginDecoration(Context context) {
        // Rounded to whole pixels: at density 2.625, 4 dp is 10.5, which rounds to 11.
        margin = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(margin, margin, margin, margin);
    }
}
