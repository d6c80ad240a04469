/*
 * Caches the results header views: percentage text, ring progress bar, pass or fail text, answered
 * count text and the pass mark view. ReviewAdapter.bindResults fills them each time the header row
 * is bound.
 */
package com.lanrizo.theorytest.questions;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;

public class ResultsViewHolder extends RecyclerView.ViewHolder {

    public TextView percentView, passFailView, answeredView;
    public PassMarkView passMarkView;
    public ProgressBar progressBar;

    public ResultsViewHolder(View v) {
        super(v);
        percentView = (TextView) v.findViewById(AppResourceIds.IdRes.percent_of_correct_answers_textview);
        progressBar = (ProgressBar) v.findViewById(AppResourceIds.IdRes.ring_progressbar);
        passFailView = (TextView) v.findViewById(AppResourceIds.IdRes.passed_failed_textview);
        answeredView = (TextView) v.findViewById(AppResourceIds.IdRes.you_have_answered_textview);
        passMarkView = (PassMarkView) v.findViewById(AppResourceIds.IdRes.pass_mark_view);
    }
}
