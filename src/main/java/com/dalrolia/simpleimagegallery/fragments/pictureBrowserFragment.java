/*
 * Builds a full-screen pager of the items and a horizontal preview strip that stay in step. A tap
 * on a preview moves the pager through setCurrentItem, and each page change runs show, which marks
 * the preview, scrolls the strip to it and passes the item's first URI to the listener. The shown
 * field holds the last position passed on, so the page callback and the direct call after
 * setCurrentItem cannot report the same item twice. The list, start position and listener are set
 * only in newInstance, so instances need to come from there.
 */
package com.dalrolia.simpleimagegallery.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.dalrolia.simpleimagegallery.R;
import com.dalrolia.simpleimagegallery.utils.ImageIndicatorAdapter;
import com.dalrolia.simpleimagegallery.utils.ImageSelectionListener;
import com.dalrolia.simpleimagegallery.utils.pictureFacer;

import java.util.ArrayList;

/**
 * Shows the picked items one at a time, with a strip of previews below. Each item that comes on
 * screen, the first one included, is handed to the listener, which casts it.
 */
public class pictureBrowserFragment extends Fragment {

    /**
     * Handed by reference to the indicator adapter as well, so the pager and the strip read the
     * same list; the empty list is only there until newInstance replaces it.
     */
    private ArrayList<pictureFacer> allImages = new ArrayList<>();
    private int position;
    private ImageSelectionListener imageSelectionListener;
    /**
     * -1 means nothing has been reported yet, so the first show call for any position inside the
     * list goes through.
     */
    private int shown = -1;

    public static pictureBrowserFragment newInstance(ArrayList<pictureFacer> allImages, int position, ImageSelectionListener imageSelectionListener) {
        pictureBrowserFragment fragment = new pictureBrowserFragment();
        fragment.allImages = allImages;
        fragment.position = position;
        fragment.imageSelectionListener = imageSelectionListener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.picture_browser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ViewPager2 imagePager = view.findViewById(R.id.imagePager);
        RecyclerView indicatorRecycler = view.findViewById(R.id.indicatorRecycler);

        imagePager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Only the first URI of each item is loaded, so every item's URI list needs at
                // least one entry.
                Glide.with(holder.itemView).load(allImages.get(position).getImageUriList().get(0)).into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return allImages.size();
            }
        });

        // A tap on preview n calls setCurrentItem(n), which scrolls the pager and comes back to
        // show through the page callback.
        ImageIndicatorAdapter indicatorAdapter = new ImageIndicatorAdapter(allImages, imagePager::setCurrentItem);
        indicatorRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        indicatorRecycler.setAdapter(indicatorAdapter);

        imagePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                show(position, indicatorAdapter, indicatorRecycler);
            }
        });
        // Jumps to the start page without animation; whether or not the page callback fires for
        // it, the next line reports the start item, and the shown check drops any repeat.
        imagePager.setCurrentItem(position, false);
        show(position, indicatorAdapter, indicatorRecycler);
    }

    private void show(int position, ImageIndicatorAdapter indicatorAdapter, RecyclerView indicatorRecycler) {
        // Drops a repeat of the position already reported and any position past the end, e.g.
        // start position 5 with 3 items, before the list is indexed.
        if (position == shown || position >= allImages.size()) return;
        shown = position;
        indicatorAdapter.setSelected(position);
        indicatorRecycler.scrollToPosition(position);
        // requireActivity throws when the fragment is not attached; the listener gets the
        // activity, the index and the item's first URI.
        imageSelectionListener.onImageSelected(requireActivity(), position, allImages.get(position).getImageUriList().get(0));
    }
}
