package com.lanrizo.theorytest.practice.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;

/**
 * ViewHolder for the flagged questions row; it uses its own flagged_questions ids rather than the
 * shared category ids.
 */
public class FlaggedQuestionsViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout selectableLayout;
    public TextView nameView;   // view to hold the name of the category
    public ImageView iconView;   // icon to be shown in the header or category
    public FrameLayout iconFrameLayout; // view to hold only the icon or header
    public TextView numberView; // TextView to show number of flagged questions

    public FlaggedQuestionsViewHolder(View itemView) {
        super(itemView);
        // The outer layout is exposed so the whole row, not only the text, can be styled or
        // clicked.
        selectableLayout = itemView.findViewById(AppResourceIds.IdRes.flagged_questions_outer_layout);
        nameView = itemView.findViewById(AppResourceIds.IdRes.flagged_questions_name_textview);
        iconView = itemView.findViewById(AppResourceIds.IdRes.flagged_questions_icon_imageview);
        iconFrameLayout = itemView.findViewById(AppResourceIds.IdRes.flagged_questions_icon_framelayout);
        numberView = itemView.findViewById(AppResourceIds.IdRes.flagged_questions_number_textview);
    }
}
