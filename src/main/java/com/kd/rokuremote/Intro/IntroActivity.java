/*
 * Runs the first-run intro as a ViewPager2 over four fixed layouts, each page inflated straight
 * from its layout with nothing bound afterwards. The continue button advances one page at a time,
 * and past the last page it writes the preference flag, starts DummyInitial and finishes, so back
 * does not return to the intro.
 */
package com.kd.rokuremote.Intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.kd.rokuremote.BaseActivity;
import com.kd.rokuremote.ConstantsProject;
import com.kd.rokuremote.DummyInitial;
import com.kd.rokuremote.PreferenceManager;
import com.kd.rokuremote.R;

/**
 * First-run intro. Continue moves to the next page; on the last one it records isIntroShown and
 * opens DummyInitial.
 */
public class IntroActivity extends BaseActivity {

    /**
     * The array order is the page order, and both the item count and the last-page check read
     * PAGES.length, so adding a layout here adds a page.
     */
    private static final int[] PAGES = {R.layout.fragment_intro1, R.layout.fragment_intro2, R.layout.fragment_intro3, R.layout.fragment_intro4};
    ViewPager2 introViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        introViewPager = findViewById(R.id.introViewPager);
        // Each page is one of the intro layouts; the view type carries its layout id.
        introViewPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // The layout id itself is the view type, so onCreateViewHolder can inflate it
                // directly and each distinct layout gets its own holder pool.
                return PAGES[position];
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layout) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
                };
            }

            // The pages are static layouts, so there is nothing to bind.
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return PAGES.length;
            }
        });

        findViewById(R.id.continueBtn).setOnClickListener(v -> {
            // With four pages: on page 2, next is 3 and the pager moves; on page 3, next is 4,
            // which is not below 4, so the intro ends.
            int next = introViewPager.getCurrentItem() + 1;
            if (next < PAGES.length) {
                introViewPager.setCurrentItem(next);
            } else {
                // The flag is written before DummyInitial starts, and finish removes this screen
                // from the back stack.
                PreferenceManager.putBoolean(ConstantsProject.isIntroShown, true);
                startActivity(new Intent(this, DummyInitial.class));
                finish();
            }
        });
    }
}
