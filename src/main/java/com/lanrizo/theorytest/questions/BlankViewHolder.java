package com.lanrizo.theorytest.questions;

import android.support.v7.widget.RecyclerView;
import android.view.View;

// This is a viewholder for the item that just splits two viewholders
public class BlankViewHolder extends RecyclerView.ViewHolder {
    /**
     * Has no views of its own; it only takes up a row in the list.
     */
    public BlankViewHolder(View itemView) {
        super(itemView);
    }
}
