package com.lanrizo.theorytest.practice.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;

// This is a ViewHolder for category item which shows progress with a ring progress bar
public class PartialProgressViewHolder extends RecyclerView.ViewHolder {
    public View selectableLayout; // the whole row, highlighted when selected
    public TextView nameView;   // view to hold the name of the category
    public ImageView iconImageView;   // icon to be shown in the header or category
    public FrameLayout iconFrameLayout; // view to hold only the icon or header
    public ProgressBar progressBar; // progress bar chart
    public TextView progressTextView;   // view to hold percentage for the progress bar

    /**
     * Same ids as the full-progress holder except the chart, which is a ProgressBar found under
     * ring_progressbar instead of an ExpandingCircleView.
     */
    public PartialProgressViewHolder(View itemView) {
        super(itemView);
        selectableLayout = itemView;
        nameView = itemView.findViewById(AppResourceIds.IdRes.group_name_textview);
        iconImageView = itemView.findViewById(AppResourceIds.IdRes.group_icon_imageview);
        iconFrameLayout = itemView.findViewById(AppResourceIds.IdRes.group_icon_framelayout);
        progressBar = itemView.findViewById(AppResourceIds.IdRes.ring_progressbar);
        progressTextView = itemView.findViewById(AppResourceIds.IdRes.progress_textview);
    }
}
