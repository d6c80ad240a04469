package com.lanrizo.theorytest.case_studies;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

/**
 * Row of a case study that stays locked until the full version is unlocked.
 */
public class LockedViewHolder extends RecyclerView.ViewHolder {

    public TextView titleText;

    public LockedViewHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.title_textview);
    }
}
