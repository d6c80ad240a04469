/*
 * Feeds a RecyclerView with questions that matched a search. Each row shows the question's section
 * name, its text, an optional image, and its answers one per line. The constructor keeps the
 * query, the result list and a map from section id to name, and reads the highlight colour once;
 * onBindViewHolder reads all of these for every row. The query is coloured in question and answer
 * text wherever it starts the text or follows a space.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.questions.Answer;
import com.lanrizo.theorytest.questions.Question;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private String query;
    private List<Question> results;
    /**
     * Keyed by section id and looked up for each row with Question.getCategoryId().
     */
    private HashMap<Long, String> sectionNames;
    private int highlightColor;

    public SearchResultsAdapter(Context context, String query,
                                List<Question> results, HashMap<Long, String> sectionNames) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.query = query;
        this.results = results;
        this.sectionNames = sectionNames;
        highlightColor = ContextCompat.getColor(context, AppResourceIds.ColorRes.colorAccent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing parent still
        // lets the layout params in the row layout apply.
        View view = inflater.inflate(AppResourceIds.LayoutRes.item_search_result,
                parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The question shown in this row
        Question mQuestion = results.get(position);

        SearchResultViewHolder mViewHolder = (SearchResultViewHolder)holder;

        // Apply the state of the labeled layout (enabled/disabled) for the whole row
        if (mQuestion.isFlagged()) {
            mViewHolder.labeledLayout.setLabelVisible(true); // Label is visible
        } else {
            mViewHolder.labeledLayout.setLabelVisible(false);
        }


        String sectionName = sectionNames.get(mQuestion.getCategoryId());

        // Apply the section name
        mViewHolder.categoryTitle.setText(sectionName);

        // Apply the question's content
        final String question = mQuestion.getText();
        Spannable spannableQuestion = new SpannableString(mQuestion.getText());

        // If the question's title starts with the query string then highlight the query string
        if (question.toLowerCase().startsWith(query.toLowerCase())) {
            spannableQuestion.setSpan(new ForegroundColorSpan(highlightColor),
                    0, 0 + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Highlight all the other occurrences of query string in the question's title
        String subquery = " " + query.toLowerCase(Locale.UK);
        int index;
        // The search starts at 1 because index 0 is handled by the start-of-text check above.
        index = question.toLowerCase(Locale.UK).indexOf(subquery, 1);
        while (index >= 0) {
            spannableQuestion.setSpan(new ForegroundColorSpan(highlightColor),
                    index, index + subquery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Resuming at index + 1 steps past the current hit, so the loop ends when indexOf
            // returns -1.
            index = question.toLowerCase(Locale.UK).indexOf(subquery, index + 1);
        }

        mViewHolder.questionContent.setText(spannableQuestion);


        // Apply the question's image
        if (TextUtils.isEmpty(mQuestion.getImageName())) {
            // Then hide the image view
            mViewHolder.questionImage.setVisibility(View.GONE);
        } else {
            mViewHolder.questionImage.setVisibility(View.VISIBLE);
            // Get the id of the drawable from its name
            int imageResId;
            // The drawable is found by its lower-cased name at bind time, not by a fixed resource
            // id.
            imageResId = context.getResources().getIdentifier(
                    mQuestion.getImageName().toLowerCase(), "drawable", context.getPackageName());

            mViewHolder.questionImage.setImageResource(imageResId);
        }

        // Apply all the answers
        List<Answer> answers = mQuestion.getAnswers();

        SpannableStringBuilder answersBuilder = new SpannableStringBuilder();
        for (Answer answer: answers) {

            Spannable spannableAnswer = new SpannableString(answer.getText());

            // If the answer's title starts with the query string then highlight the query string
            String answerS = answer.getText();
            if (answerS.toLowerCase().startsWith(query.toLowerCase())) {
                spannableAnswer.setSpan(new ForegroundColorSpan(highlightColor),
                        0, 0 + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Highlight all the other occurrences of query string in the answer's title
            index = answerS.toLowerCase(Locale.UK).indexOf(subquery, 1);
            while (index >= 0) {
                spannableAnswer.setSpan(new ForegroundColorSpan(highlightColor),
                        index, index + subquery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = answerS.toLowerCase(Locale.UK).indexOf(subquery, index + 1);
            }

            answersBuilder.append(spannableAnswer).append('\n');
        }

        // Remove the last newline character
        answersBuilder.replace(answersBuilder.length() - 1, answersBuilder.length(), "");

        mViewHolder.answersContent.setText(answersBuilder);


        // Horizontal Divider
        if (position == results.size() - 1) {
            mViewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            mViewHolder.divider.setVisibility(View.VISIBLE);
        }

    }

    // Return the total number of items in the data set held by the adapter.
    @Override
    public int getItemCount() {
        return results.size();
    }
}
