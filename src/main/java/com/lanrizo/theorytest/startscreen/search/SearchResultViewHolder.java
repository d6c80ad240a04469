/*
 * Caches the views of one search-result row, so an adapter can bind data to them without looking
 * them up again. The fields are public for the adapter to set directly. The view ids are looked up
 * once, when the holder is created.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.label.LabeledRelativeLayout;

public class SearchResultViewHolder extends RecyclerView.ViewHolder {

    public TextView categoryTitle;

    public ImageView questionImage;
    public TextView questionContent;
    public TextView answersContent;

    public LabeledRelativeLayout labeledLayout;

    public View divider;

    public SearchResultViewHolder(View itemView) {
        super(itemView);

        categoryTitle = (TextView) itemView.findViewById(AppResourceIds.IdRes.category_title_textview);

        questionImage = (ImageView) itemView.findViewById(AppResourceIds.IdRes.question_imageview);
        questionContent = (TextView) itemView.findViewById(AppResourceIds.IdRes.question_content_textview);
        answersContent = (TextView) itemView.findViewById(AppResourceIds.IdRes.answers_content_textview);

        labeledLayout = (LabeledRelativeLayout) itemView.findViewById(AppResourceIds.IdRes.labeledrelativelayout);

        divider = itemView.findViewById(AppResourceIds.IdRes.search_divider);
    }
}
