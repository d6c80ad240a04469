/*
 * Binds each test attempt to a row that shows its date, its duration and a score ring. The
 * constructor creates and starts one shared animator that runs from 0 to 1 over 1500 ms. Rows
 * bound while it runs attach a listener that scales their score by the animated value, so their
 * rings fill together. Rows bound after it ends show the final score at once.
 */
package com.lanrizo.theorytest.mocktest;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TestAttempt;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MockTestResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private List<TestAttempt> results;
    private Context context;
    /**
     * Shared by all rows and started once, in the constructor.
     */
    private ValueAnimator animator;

    public MockTestResultsAdapter(Context context, List<TestAttempt> results) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.results = results;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_mock_test_result, parent, false);
        return new MockTestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TestAttempt testAttemptLog = results.get(position);
        final MockTestViewHolder viewHolder = (MockTestViewHolder) holder;

        // Set date
        long timestamp = AppHelper.fromAppleTimestamp(testAttemptLog.getDate());
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // Formats the date as an English short month name, then the day, a comma and the year.
        String dateString = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) +
                " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
        viewHolder.dateText.setText(dateString);

        // Set min and seconds
        int timeSpent = testAttemptLog.getDuration();
        // Duration is treated as seconds: 125 becomes 2 minutes and 5 seconds.
        String timeSpentString = String.format(context.getString(R.string.time_spent_minutes_and_seconds_string),
                timeSpent / 60, timeSpent % 60);
        viewHolder.timeSpentText.setText(timeSpentString);

        // Initial settings of progress bar
        final int score = (int) testAttemptLog.getResult();

        // Animate the progress while the animator is still running
        if (animator.isRunning()) {

            // A recycled holder drops the listener of its previous row, so only this score reaches it.
            animator.removeUpdateListener(viewHolder.updateListener);
            viewHolder.updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Halfway through, an animated value of 0.5 with a score of 84 shows 42%.
                    int result = (int) ((float) valueAnimator.getAnimatedValue() * score);
                    viewHolder.progressBar.setProgress(result);
                    viewHolder.progressText.setText(result + "%");
                }
            };
            // The holder keeps this listener so that the next bind of the same holder can remove
            // it.
            animator.addUpdateListener(viewHolder.updateListener);
        } else {
            // Once the animation has ended, the final score is shown without animation.
            viewHolder.progressBar.setProgress(score);
            viewHolder.progressText.setText(score + "%");
        }
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

}
