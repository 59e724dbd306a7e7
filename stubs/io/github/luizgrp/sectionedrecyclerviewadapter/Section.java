// Stand-in for SectionedRecyclerViewAdapter's Section
// (io.github.luizgrp.sectionedrecyclerviewadapter): one block of rows in a
// SectionedRecyclerViewAdapter, an optional header row followed by getContentItemsTotal() items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    final SectionParameters parameters;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** @param position the item's position within this section's items, header not counted */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    boolean hasHeader() {
        return parameters.headerResourceId != 0;
    }

    /** Rows this section takes in the list: its header, if any, and its items. */
    int getRowCount() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal();
    }
}
