/*
 * Binds one preview per item from the first URI of its list, with the marker view visible only on
 * the selected position. setSelected moves the mark by refreshing just the old and the new rows,
 * and each tap reports the holder's current adapter position to the OnIndicatorClick callback.
 */
package com.dalrolia.simpleimagegallery.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalrolia.simpleimagegallery.R;

import java.util.List;

/**
 * The strip of small previews under the picture browser. The item on screen is marked, and a tap
 * on a preview is handed to the listener.
 */
public class ImageIndicatorAdapter extends RecyclerView.Adapter<indicatorHolder> {

    public interface OnIndicatorClick {
        void onIndicatorClick(int position);
    }

    private final List<pictureFacer> pictures;
    private final OnIndicatorClick indicatorClick;
    /**
     * -1 until the first setSelected call, so at first no row is marked.
     */
    private int selected = -1;

    public ImageIndicatorAdapter(List<pictureFacer> pictures, OnIndicatorClick indicatorClick) {
        this.pictures = pictures;
        this.indicatorClick = indicatorClick;
    }

    @NonNull
    @Override
    public indicatorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new indicatorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.indicator_holder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull indicatorHolder holder, int position) {
        Glide.with(holder.image).load(pictures.get(position).getImageUriList().get(0)).into(holder.image);
        holder.positionController.setVisibility(position == selected ? View.VISIBLE : View.GONE);
        // The position is read at tap time, not captured at bind, so a holder that has moved
        // reports where it is now; during a layout change it can be RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> indicatorClick.onIndicatorClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    public void setSelected(int position) {
        int previous = selected;
        selected = position;
        // Skips the old row when nothing was marked; e.g. moving from 2 to 4 redraws rows 2 and 4
        // only.
        if (previous >= 0) notifyItemChanged(previous);
        notifyItemChanged(position);
    }
}
