/*
 * Caches the four views of one question row in the review list, found once at inflation so that
 * ReviewAdapter can rebind recycled rows without repeating findViewById.
 */
package com.lanrizo.theorytest.questions;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.label.LabeledRelativeLayout;

public class QuestionViewHolder extends RecyclerView.ViewHolder {

    public TextView contentView;
    public ImageView imageView;
    public LabeledRelativeLayout labeledLayout;
    /**
     * Tick, cross or transparent image chosen from the question's mark on every bind.
     */
    public ImageView resultSquare;

    public QuestionViewHolder(View v) {
        super(v);
        labeledLayout = (LabeledRelativeLayout) v.findViewById(AppResourceIds.IdRes.labeledrelativelayout);
        imageView = (ImageView) v.findViewById(AppResourceIds.IdRes.question_imageview);
        contentView = (TextView) v.findViewById(AppResourceIds.IdRes.question_content_textview);
        resultSquare = (ImageView) v.findViewById(AppResourceIds.IdRes.result_square);
    }
}
