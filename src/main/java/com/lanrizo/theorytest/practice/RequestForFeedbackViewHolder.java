/*
 * Holds the RequestForFeedbackView found in a feedback-row layout, so PracticeAdapter can attach
 * its close and feedback listeners when it binds that row.
 */
package com.lanrizo.theorytest.practice;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanrizo.theorytest.AppResourceIds;

public class RequestForFeedbackViewHolder extends RecyclerView.ViewHolder {

    public RequestForFeedbackView requestForFeedbackView;

    public RequestForFeedbackViewHolder(View view) {
        super(view);

        requestForFeedbackView = (RequestForFeedbackView) view.findViewById(AppResourceIds.IdRes.request_for_feedback);
    }
}
