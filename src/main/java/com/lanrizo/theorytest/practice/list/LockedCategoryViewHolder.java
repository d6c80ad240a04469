package com.lanrizo.theorytest.practice.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;

// This is a ViewHolder for category item which shows a locked icon
public class LockedCategoryViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;   // view to hold the name of the category
    public ImageView iconView;   // icon to be shown in the header or category
    public ImageView lockIconView;  // icon to show that this category is locked

    /**
     * Looks up views once per holder so binding does not repeat findViewById; any id missing from
     * the layout leaves that field null.
     */
    public LockedCategoryViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(AppResourceIds.IdRes.group_name_textview);
        iconView = itemView.findViewById(AppResourceIds.IdRes.group_icon_imageview);
        lockIconView = itemView.findViewById(AppResourceIds.IdRes.category_is_locked_imageview);
    }
}
