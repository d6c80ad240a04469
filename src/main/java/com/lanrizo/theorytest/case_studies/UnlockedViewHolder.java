package com.lanrizo.theorytest.case_studies;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

/**
 * Row of a case study that can be taken: selection tick, title and five stars.
 */
public class UnlockedViewHolder extends RecyclerView.ViewHolder {

    public ImageView selectedIcon;
    public TextView titleText;
    public ImageView star1;
    public ImageView star2;
    public ImageView star3;
    public ImageView star4;
    public ImageView star5;

    public UnlockedViewHolder(View itemView) {
        super(itemView);
        selectedIcon = itemView.findViewById(R.id.selected_imageview);
        titleText = itemView.findViewById(R.id.title_textview);
        star1 = itemView.findViewById(R.id.star1_imageview);
        star2 = itemView.findViewById(R.id.star2_imageview);
        star3 = itemView.findViewById(R.id.star3_imageview);
        star4 = itemView.findViewById(R.id.star4_imageview);
        star5 = itemView.findViewById(R.id.star5_imageview);
    }
}
