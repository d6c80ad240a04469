/*
 * Caches the views of one result row along with the animator listener attached for that row.
 */
package com.lanrizo.theorytest.mocktest;

import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

public class MockTestViewHolder extends RecyclerView.ViewHolder {

    public TextView dateText;
    public TextView timeSpentText;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Null until the row is first bound during the animation; the adapter removes it before
     * replacing it, so a holder never has two listeners on the shared animator.
     */
    public ValueAnimator.AnimatorUpdateListener updateListener;

    public MockTestViewHolder(View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.date_textview);
        timeSpentText = itemView.findViewById(R.id.time_spent_textview);
        progressBar = itemView.findViewById(R.id.ring_progressbar);
        progressText = itemView.findViewById(R.id.progress_textview);
    }
}
