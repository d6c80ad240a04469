package com.lanrizo.theorytest.practice.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.ExpandingCircleView;

// This is a ViewHolder for category item which shows progress with an expanding circle chart
public class FullProgressViewHolder extends RecyclerView.ViewHolder {
    public View selectableLayout; // the whole row, highlighted when selected
    public TextView nameView;   // view to hold the name of the category
    public ImageView iconImageView;   // icon to be shown in the header or category
    public FrameLayout iconFrameLayout; // view to hold only the icon or header
    public ExpandingCircleView progressCircle; // chart which shows progress
    public TextView progressTextView;   // view to hold percentage for the expanding circle chart

    /**
     * Shares the name and icon ids with the locked and ring-progress holders, so one layout family
     * can serve all three kinds of category rows.
     */
    public FullProgressViewHolder(View itemView) {
        super(itemView);
        selectableLayout = itemView;
        nameView = itemView.findViewById(AppResourceIds.IdRes.group_name_textview);
        iconImageView = itemView.findViewById(AppResourceIds.IdRes.group_icon_imageview);
        // The frame and the chart are kept separately so the icon area can be styled apart from
        // the progress chart.
        iconFrameLayout = itemView.findViewById(AppResourceIds.IdRes.group_icon_framelayout);
        progressCircle = itemView.findViewById(AppResourceIds.IdRes.expanding_circle);
        progressTextView = itemView.findViewById(AppResourceIds.IdRes.progress_textview);
    }
}
