/*
 * Displays at most eight Section slides in a banner slider. setSlides replaces the content and
 * decides whether titles are shown. Titles are shown only when every slide's columns value passes
 * ItemTypes.isTypeFour. The BookSelectListener is handed to holders only when they are created, so
 * it must be set before the RecyclerView creates holders.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.config.HomeLayoutSizes;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.viewholder.BannerSliderHolder;
import com.bravano.vvportal.util.ItemTypes;

import java.util.ArrayList;

public class BannerSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stays null until setListener receives a non-null listener, and is passed to each new holder.
     */
    private BookSelectListener timer;

    private final HomeLayoutSizes clickListener;

    private LayoutInflater inflater;

    private ArrayList<Section> slides;

    /**
     * Passed to every holder on bind. The same value applies to all slides, not to each slide
     * separately.
     */
    private boolean hasTitles;

    public BannerSliderAdapter(Context context, HomeLayoutSizes listener) {
        inflater = LayoutInflater.from(context);
        slides = new ArrayList<>();
        clickListener = listener;
        hasTitles = true;
    }

    @Override
    public int getItemCount() {
        int len = slides.size();
        // Caps the count, so 10 slides show 8, while 5 slides show 5.
        return len >= 8 ? 8 : len;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_banner_slider_item, parent, false);
        BannerSliderHolder holder = new BannerSliderHolder(view, clickListener);
        holder.setSelectListener(timer);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerSliderHolder) {
            ((BannerSliderHolder) holder).bind(slides.get(position), hasTitles);
        }
    }

    /**
     * A null argument is ignored and the previous listener stays in place.
     */
    public void setListener(BookSelectListener l) {
        if (l != null) {
            timer = l;
        }
    }

    public void setSlides(ArrayList<Section> list) {
        slides.clear();
        // For a null or empty list, the slides end up empty and hasTitles keeps whatever value it
        // had before.
        if (list != null && !list.isEmpty()) {
            slides.addAll(list);
            hasTitles = true;
            // Starts from true and stops at the first slide whose columns fail the check. Three
            // slides of type four give true, but if the second fails, the result is false and the
            // third is never checked.
            for (Section s : list) {
                if (!ItemTypes.isTypeFour(s.columns)) {
                    hasTitles = false;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike setSlides with an empty list, this also resets hasTitles to true.
     */
    public void clearSlides() {
        slides.clear();
        hasTitles = true;
        notifyDataSetChanged();
    }
}
