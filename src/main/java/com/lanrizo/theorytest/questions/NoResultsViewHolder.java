package com.lanrizo.theorytest.questions;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;

// This viewholder is used when there should be some text displayed instead of box for grid rows
public class NoResultsViewHolder extends RecyclerView.ViewHolder {
    public TextView noResultsText;

    /**
     * Holds only the message text, which is shown instead of grid rows, for example when the
     * current filter matches nothing.
     */
    public NoResultsViewHolder(View itemView) {
        super(itemView);
        noResultsText = itemView.findViewById(AppResourceIds.IdRes.no_results_for_current_filter_textview);
    }
}
