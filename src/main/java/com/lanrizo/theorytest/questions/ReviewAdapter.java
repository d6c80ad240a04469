/*
 * Supplies the review list rows: one results header, then question rows separated by dividers, or
 * a no results placeholder. The constructor sorts questions into the filter lists and counts
 * correct and wrong marks. The show methods route through updateFrom, which removes and then
 * inserts entries in displayItems with a notification per item. Header and divider items are
 * matched by identity, so switching filters replaces every divider row. The "no_results"
 * placeholder is an equal string in every list, so it stays in place between two empty filters.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.AppResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Review list with five prebuilt item lists: all, correct, wrong, flagged and first time. Each list
 * starts with the same header instance, and all of them share the Question objects. Switching
 * filters changes displayItems in place, so RecyclerView animates only the items that differ.
 */
public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Question> questions;
    private boolean passOnly, showPassMark;
    /**
     * Marks follow the convention -1 wrong and 1 correct; every other value counts as unanswered.
     */
    private HashMap<Long, Integer> marksById, firstTimeById;
    private LayoutInflater inflater;

    /**
     * The list the RecyclerView actually shows; it starts empty and is filled by refreshAll at the
     * end of the constructor.
     */
    private List<Object> displayItems = new ArrayList<>();

    private List<Object> allItems;
    private List<Object> correctItems = new ArrayList<>();
    private List<Object> wrongItems = new ArrayList<>();
    private List<Object> flaggedItems = new ArrayList<>();
    private List<Object> firstTimeItems = new ArrayList<>();
    /**
     * Only marks of exactly 1 and -1 are counted; the header figures are derived from these two
     * counts.
     */
    private int correctCount = 0, wrongCount = 0;

    /**
     * marksById must have an entry for every question id, because the mark is unboxed to int and
     * a missing key throws. firstTimeById is used only as a set of keys.
     */
    public ReviewAdapter(Context context, List<Question> questions, HashMap<Long, Integer> marksById, HashMap<Long, Integer> firstTimeById, boolean showPassMark, boolean passOnly) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.questions = Collections.unmodifiableList(questions);
        this.marksById = marksById;
        this.firstTimeById = firstTimeById;
        this.showPassMark = showPassMark;
        this.passOnly = passOnly;

        // Capacity covers the header plus the questions; dividers make the list grow past it.
        allItems = new ArrayList<>(questions.size() + 1);

        ResultsHeaderItem header = new ResultsHeaderItem();
        allItems.add(header);
        correctItems.add(header);
        wrongItems.add(header);
        flaggedItems.add(header);
        firstTimeItems.add(header);

        for (int i = 0; i < this.questions.size(); i++) {
            Question question = this.questions.get(i);

            //add divider
            if (allItems.size() > 1) {
                allItems.add(new DividerItem());
            }
            allItems.add(question);

            int questionMark = marksById.get(question.getId());
            // Marks other than -1 and 1, such as 0 for unanswered, go only into the all, flagged
            // and first time lists.
            switch (questionMark) {
                case -1:
                    //Wrong
                    if (wrongItems.size() > 1) {
                        wrongItems.add(new DividerItem());
                    }
                    wrongItems.add(question);
                    wrongCount++;
                    break;
                case 1:
                    //Correct
                    if (correctItems.size() > 1) {
                        correctItems.add(new DividerItem());
                    }
                    correctItems.add(question);
                    correctCount++;
                    break;
            }

            if (question.isFlagged()) {
                //Flagged
                if (flaggedItems.size() > 1) {
                    flaggedItems.add(new DividerItem());
                }
                flaggedItems.add(question);
            }

            if (this.firstTimeById.containsKey(question.getId())) {
                //First time
                if (firstTimeItems.size() > 1) {
                    firstTimeItems.add(new DividerItem());
                }
                firstTimeItems.add(question);
            }
        }

        // A size of 1 or less means only the header was added, so the filter shows the placeholder
        // row.
        if (correctItems.size() <= 1) {
            //empty list of cor items
            correctItems.add("no_results");
        }
        if (wrongItems.size() <= 1) {
            //empty list of wr items
            wrongItems.add("no_results");
        }
        if (flaggedItems.size() <= 1) {
            //empty list of flg items
            flaggedItems.add("no_results");
        }
        if (firstTimeItems.size() <= 1) {
            //empty list of first time items
            firstTimeItems.add("no_results");
        }

        // displayItems is empty here, so removeMissing does nothing and addMissing inserts every
        // item of allItems at its own index.
        refreshAll();
    }

    /**
     * Returns the live list; editing it directly skips the adapter's change notifications.
     */
    public List<Object> getDisplayItems() {
        return displayItems;
    }

    public Object getItem(int position) {
        return displayItems.get(position);
    }

    // View types: 0 results header, 1 question, 2 no results, 3 divider
    @Override
    public int getItemViewType(int position) {
        Object o = getItem(position);
        // Any other object, which is the "no_results" string, falls through to type 2.
        if (o instanceof  Question) return 1;
        if (o instanceof  DividerItem) return 3;
        if (o instanceof ResultsHeaderItem) return 0;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // getItemViewType produces only 0 to 3, so one of these cases matches for every row.
        switch (viewType) {
            case 0:
                View headerView = inflater.inflate(AppResourceIds.LayoutRes.item_results_chart, parent, false);
                holder = new ResultsViewHolder(headerView);
                break;

            case 1:
                View questionView = inflater.inflate(AppResourceIds.LayoutRes.item_revised_question, parent, false);
                holder = new QuestionViewHolder(questionView);
                break;

            case 2:
                View noResultsView = inflater.inflate(AppResourceIds.LayoutRes.item_no_results_for_current_filter, parent, false);
                holder = new NoResultsViewHolder(noResultsView);
                break;

            case 3:
                View dividerView = inflater.inflate(AppResourceIds.LayoutRes.item_results_divider, parent, false);
                holder = new BlankViewHolder(dividerView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int itemViewType = holder.getItemViewType();
        switch (itemViewType) {
            case 0:
                bindResults((ResultsViewHolder)holder);
                break;

            case 1:
                Question question = (Question) displayItems.get(position);
                QuestionViewHolder qVH = (QuestionViewHolder) holder;
                // Rows are recycled, so every branch here sets the label, image and result square;
                // skipping one would leave a previous question's state on screen.
                if (question.isFlagged()) {
                    qVH.labeledLayout.setLabelVisible(true);
                } else {
                    qVH.labeledLayout.setLabelVisible(false);
                }

                if (TextUtils.isEmpty(question.getImageName())) {
                    qVH.imageView.setVisibility(View.GONE);
                } else {
                    qVH.imageView.setVisibility(View.VISIBLE);
                    int resID = context.getResources().getIdentifier(question.getImageName().toLowerCase(), "drawable", context.getPackageName());
                    qVH.imageView.setImageResource(resID);
                }

                qVH.contentView.setText(question.getText());

                int questionMark = marksById.get(question.getId());
                switch (questionMark) {
                    case 1:
                        qVH.resultSquare.setImageResource(AppResourceIds.DrawableRes.ic_tick);
                        break;
                    case -1:
                        qVH.resultSquare.setImageResource(AppResourceIds.DrawableRes.ic_cross_auxiliary);
                        break;
                    case 0:
                    default:
                        qVH.resultSquare.setImageResource(android.R.color.transparent);
                        break;
                }
                break;

            case 2:
                break;

            case 3:
                break;

        }


    }

    public void bindResults(ResultsViewHolder holder) {
        // The percentage is truncated, for example 42 correct of 50 gives 84.0 and the text "84%".
        float percentageOfCorrectAnswers = (float) (correctCount * 100.0 / questions.size());
        int percentCorrect = (int) percentageOfCorrectAnswers;
        // The text shows the truncated value that the 85 pass threshold compares, so 84.6% reads
        // "84%".
        String percentCorrectText = String.format(Locale.US, "%d", percentCorrect) + "%";

        holder.percentView.setText(percentCorrectText);

        // The secondary ring shows the share with a mark of 1 or -1, for example 42 correct and 5
        // wrong of 50 gives 94.
        float percentageOfQuestionsVisited = (float)(correctCount+wrongCount) / questions.size() * 100f;

        int questionsVisitedTotal = (int)percentageOfQuestionsVisited;
        holder.progressBar.setProgress(percentCorrect);
        holder.progressBar.setSecondaryProgress(questionsVisitedTotal);

        // Both operands are constant strings and the test is true, so the pass mark view is hidden
        // on every bind.
        if ("adiWithHpt".startsWith("adi")) {
            holder.passMarkView.setVisibility(View.GONE);
        }

        if (showPassMark) {
            holder.passFailView.setVisibility(View.VISIBLE);
            if ("adiWithHpt".startsWith("adi")) {
                // Because the constant test holds, this is the branch taken: a pass needs both at
                // least 85% and passOnly.
                if (percentCorrect >= 85 && passOnly) {
                    holder.passFailView.setText(AppResourceIds.StringRes.passed);
                } else {
                    holder.passFailView.setText(AppResourceIds.StringRes.failed);
                }
            } else {
                if (percentCorrect >= 85) {
                    holder.passFailView.setText(AppResourceIds.StringRes.passed);
                } else {
                    holder.passFailView.setText(AppResourceIds.StringRes.failed);
                }
            }
        } else {
            if (percentCorrect >= 85 && !"adiWithHpt".startsWith("adi")) {
                holder.passFailView.setVisibility(View.VISIBLE);
                holder.passFailView.setText(AppResourceIds.StringRes.passed);
            }
        }

        // The string resource takes the correct count followed by the total question count.
        String answeredStr = String.format(context.getString(AppResourceIds.StringRes.you_have_answered), correctCount, questions.size());
        holder.answeredView.setText(answeredStr);
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * removeItem and insertItem keep displayItems and the RecyclerView notifications in step, one
     * item at a time.
     */
    public Object removeItem(int position) {
        final Object object = displayItems.remove(position);
        notifyItemRemoved(position);
        return object;
    }

    public void insertItem(int position, Object item) {
        displayItems.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Walks backwards so that removing an entry does not shift the indices still to be visited;
     * contains matches headers and dividers by identity.
     */
    private void removeMissing(List<Object> listToCheck) {
        for (int i = displayItems.size() - 1; i >= 0; i--) {
            if (!listToCheck.contains(displayItems.get(i))) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserting at index i yields the target order because the items kept by removeMissing already
     * keep the target's relative order. For example, switching from wrong [H, Q2, D1, Q5] to
     * correct [H, Q1, D2, Q3] leaves [H], then Q1, D2 and Q3 go in at 1, 2 and 3.
     */
    private void addMissing(List<Object> listToCheck) {
        for (int i = 0, listSize = listToCheck.size(); i < listSize; i++) {
            Object item = listToCheck.get(i);
            if (!displayItems.contains(item)) {
                insertItem(i, item);
            }
        }
    }

    /**
     * Removal must come first; addMissing relies on displayItems holding only items of the target
     * list, so that each index i lines up.
     */
    private void updateFrom(List<Object> listToCheck) {
        removeMissing(listToCheck);
        addMissing(listToCheck);
    }

    public void refreshAll() {
        updateFrom(allItems);
    }

    public void showCorrect() {
        updateFrom(correctItems);
    }

    public void showWrong() {
        updateFrom(wrongItems);
    }

    public void showFlagged() {
        updateFrom(flaggedItems);
    }

    public void showFirstTime() {
        updateFrom(firstTimeItems);
    }

    /**
     * Marker types without equals, so each instance is matched only by identity and every
     * DividerItem is a distinct row.
     */
    private static class ResultsHeaderItem { }
    private static class DividerItem { }
}
