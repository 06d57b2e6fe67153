/*
 * RecyclerView view holder that looks up an indicator row's image, card, active-position marker
 * and image frame once, so binding code can reuse them without searching the view again.
 */
package com.dalrolia.simpleimagegallery.utils;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolia.simpleimagegallery.R;

public class indicatorHolder extends RecyclerView.ViewHolder {
    private CardView card;
    public ImageView image;
    /**
     * Package-private, so code in this package can reach the marker directly.
     */
    View positionController;
    private FrameLayout holderImageFrame;
    /**
     * Only classes in this package can create these holders.
     */
    indicatorHolder(View view) {
        super(view);
        image = view.findViewById(R.id.imageIndicator);
        card = view.findViewById(R.id.indicatorCard);
        positionController=view.findViewById(R.id.activeImage);
        holderImageFrame=view.findViewById(R.id.holderImage_Frame);
    }
}
