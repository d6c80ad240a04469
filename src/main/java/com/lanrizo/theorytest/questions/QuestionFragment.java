/*
 * Shows one multiple-choice question (optional picture, text and a row per answer), tracks which
 * answers the user picks, and reports progress to the hosting activity through AnswerListener. In
 * "instant results" mode, completing the required number of picks immediately colours rows green
 * or red, draws ticks and crosses, locks the rows and reveals the explanation card. Otherwise
 * picks only draw a filled square, and a completed selection schedules submitRunnable after 900
 * ms, which any later change cancels. Every branch of the click handler reads clickedAnswers
 * before the list is updated at its end. The picks survive recreation as an array of answer ids.
 */
package com.lanrizo.theorytest.questions;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionFragment extends Fragment {

    /**
     * Colours resolved once in onCreate; red and green are made partly transparent there.
     */
    private int backgroundColor, textColor, selectedColor, redColor, greenColor;
    /**
     * correctAnswers holds every answer flagged correct, and its size is the number of picks the
     * question needs; clickedAnswers holds the current picks in the order they were made.
     */
    private List<Answer> correctAnswers, clickedAnswers;
    private AnswerListener answerListener;
    private Question question;
    private ScrollView scrollView;
    private CardView explanationCard;
    private TextView explanationTextView;
    /**
     * Maps each answer to its inflated row; the click handler searches it in reverse to find which
     * answer a tapped row belongs to.
     */
    private HashMap<Answer, LinearLayout> answerViews;
    private LabeledLinearLayout labeledLayout;
    /**
     * Chooses between the two behaviours described above; explanationCard and explanationTextView
     * are looked up only when this is true, so they stay null otherwise.
     */
    private boolean showResultsInstantly;
    private View contentView;
    /**
     * Window y of the activity's content view, measured once after layout; it is subtracted from
     * window coordinates to turn them into scroll positions. It stays 0 unless
     * showResultsInstantly is true.
     */
    private int scrollOffset;

    /**
     * Creates a fragment with no earlier picks; onCreateView then finds no "clicked_answers_ids"
     * array and starts with an empty selection.
     */
    public static QuestionFragment newInstance(Question question, boolean showResultsInstantly) {
        Bundle args = new Bundle();
        args.putParcelable("question_arg", question);
        args.putBoolean("show_results_instantly", showResultsInstantly);
        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory, but also stores earlier picks as answer ids so the view opens
     * with them already marked.
     */
    public static QuestionFragment newInstance(Question question, List<Long> clickedAnswers,
                                               boolean showResultsInstantly) {
        Bundle args = new Bundle();
        args.putParcelable("question_arg", question);
        long[] clickedAnswersArray = null;
        if (clickedAnswers != null) {
            clickedAnswersArray = new long[clickedAnswers.size()];
            for (int i = 0; i < clickedAnswers.size(); i++) {
                clickedAnswersArray[i] = clickedAnswers.get(i);
            }
        }
        // A null list stores a null array, which onCreateView treats as "nothing to restore".
        args.putLongArray("clicked_answers_ids", clickedAnswersArray);
        args.putBoolean("show_results_instantly", showResultsInstantly);
        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = getArguments().getParcelable("question_arg");

        // Defaults to instant results when the argument is missing.
        showResultsInstantly = getArguments().getBoolean("show_results_instantly", true);

        textColor = AppHelper.getThemeColor(getActivity(), AppResourceIds.attr.cellTextColor);
        backgroundColor = AppHelper.getThemeColor(getActivity(), AppResourceIds.attr.cellBackground);
        redColor = ContextCompat.getColor(getActivity(), AppResourceIds.color.compatibleRedColor);
        // Alpha 204 of 255 gives the highlight colours about 80% opacity over the card background.
        redColor = ColorUtils.setAlphaComponent(redColor, 204);
        greenColor = ContextCompat.getColor(getActivity(), AppResourceIds.color.compatibleGreenColor);
        greenColor = ColorUtils.setAlphaComponent(greenColor, 204);
        selectedColor = AppHelper.getThemeColor(getActivity(), AppResourceIds.attr.cellSelectedColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(AppResourceIds.layout.fragment_question_extended, container, false);
        // Rebuilt on each view creation, so the map only ever refers to rows of the current view.
        answerViews = new HashMap<>();

        ImageView imageView = (ImageView) root.findViewById(AppResourceIds.id.question_imageview);
        // The question image is looked up by its lower-cased name among drawable resources of the
        // app package; an empty name hides the image view.
        if (TextUtils.isEmpty(question.getImageName())) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(getResources().getIdentifier(question.getImageName().toLowerCase(),
                    "drawable", getActivity().getPackageName()));
        }

        TextView questionTextView = (TextView) root.findViewById(AppResourceIds.id.question_content_textview);
        questionTextView.setText(question.getText());

        labeledLayout = (LabeledLinearLayout) root.findViewById(AppResourceIds.id.labeledlinearlayout);
        labeledLayout.setLabelVisible(question.isFlagged());

        // Starts empty; any saved or passed-in picks are added further down, after the rows exist.
        clickedAnswers = new ArrayList<>();
        final List<Answer> answers = question.getAnswers();
        correctAnswers = new ArrayList<>();
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                correctAnswers.add(answer);
            }
        }
        // Number of picks the question needs. With 2 or more correct answers a "Choose N answers"
        // hint is shown; with 1 it stays hidden.
        final int answersNumber = correctAnswers.size();
        //Show the number of correct answers requested
        if (answersNumber > 1) {
            TextView chooseAnswersTextView = (TextView) root.findViewById(
                    AppResourceIds.id.choose_answers_textview);
            chooseAnswersTextView.setVisibility(View.VISIBLE);
            chooseAnswersTextView.setText("Choose " + answersNumber + " answers");
        }

        final View.OnClickListener answerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is set only on answer rows, so the clicked view is always the row
                // container.
                final LinearLayout container = (LinearLayout) v;

                //Determine which answer was clicked
                Answer clickedAnswerObject = null;
                // Finds the answer whose row is the clicked view; a row not in the map means the
                // view and the map are out of step, which throws below.
                for (Map.Entry<Answer, LinearLayout> entry : answerViews.entrySet()) {
                    if (container.equals(entry.getValue())) {
                        clickedAnswerObject = entry.getKey();
                    }
                }
                if (clickedAnswerObject == null) throw new RuntimeException("clickedAnswerObject == null");

                // Set to true by branches that already updated clickedAnswers themselves or
                // deliberately leave it as is, so the generic add/remove at the end is skipped.
                boolean clickedAnswersHandled = false;
                if (showResultsInstantly) {
                    //Deselect the answer on click if already clicked
                    if (isClicked(clickedAnswerObject)) {
                        // Tapping an already picked answer restores the theme's
                        // selectableItemBackground on the row; the removal from the list happens
                        // at the end.
                        TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(AppResourceIds.attr.selectableItemBackground, outValue,
                                true);
                        container.setBackgroundResource(outValue.resourceId);

                    } else if (clickedAnswers.size() + 1 == answersNumber) {
                        //If the user won - animate the background to green
                        if (clickedAnswerObject.isCorrect() && !hasIncorrectClick()) {
                            //When the last correct answer was clicked

                            List<Answer> clickedAnswersPlusThisAnswer = new ArrayList<> ();
                            // The last required pick, and it and every earlier pick are correct:
                            // every chosen row fades to green, its text to white, and gets a tick
                            // over 400 ms.
                            for (Answer clickedAnswer : clickedAnswers) clickedAnswersPlusThisAnswer.add(clickedAnswer);
                            clickedAnswersPlusThisAnswer.add(clickedAnswerObject);
                            for (Answer answer : clickedAnswersPlusThisAnswer) {
                                // No need to animate the background for non-clicked answers
                                LinearLayout answerLayout = answerViews.get(answer);
                                // Start colour of the fade: rows picked earlier are currently
                                // selectedColor, while the row just tapped is still
                                // backgroundColor.
                                int colorTo;
                                if (clickedAnswers.contains(answer)) {
                                    colorTo = selectedColor;
                                } else colorTo = backgroundColor;

                                ObjectAnimator colorFadeIn = ObjectAnimator.ofObject(answerLayout,
                                        "backgroundColor", new ArgbEvaluator(), colorTo,
                                        greenColor);
                                colorFadeIn.setDuration(400);
                                colorFadeIn.start();

                                TextView answerTextView = (TextView) answerLayout.findViewById(
                                        AppResourceIds.id.answer_textview);
                                ObjectAnimator fontColorFadeIn = ObjectAnimator.ofObject(
                                        answerTextView, "textColor", new ArgbEvaluator(),
                                        textColor, Color.WHITE);
                                fontColorFadeIn.setDuration(400);
                                fontColorFadeIn.start();

                                ImageView answerImageView = (ImageView) answerLayout.findViewById(
                                        AppResourceIds.id.answer_square);
                                drawTick(answerImageView);
                            }
                        } else {
                            //When the last answer was clicked and the selection is not fully correct

                            List<Answer> clickedAnswersPlusThisAnswer = new ArrayList<> ();
                            // The last required pick, with at least one wrong choice: over 1000 ms
                            // each chosen row fades to green if correct or red if not, with a slow
                            // tick or a cross.
                            for (Answer clickedAnswer : clickedAnswers) clickedAnswersPlusThisAnswer.add(clickedAnswer);
                            clickedAnswersPlusThisAnswer.add(clickedAnswerObject);
                            for (Answer answer : clickedAnswersPlusThisAnswer) {
                                LinearLayout answerLayout = answerViews.get(answer);

                                int layoutColorFrom;
                                if (clickedAnswers.contains(answer)) {
                                    layoutColorFrom = selectedColor;
                                } else layoutColorFrom = backgroundColor;

                                int layoutColorTo = answer.isCorrect() ? greenColor : redColor;

                                ObjectAnimator colorFadeIn = ObjectAnimator.ofObject(answerLayout,
                                        "backgroundColor", new ArgbEvaluator(), layoutColorFrom,
                                        layoutColorTo);
                                colorFadeIn.setDuration(1000);
                                colorFadeIn.start();

                                TextView answerTextView = (TextView) answerLayout.findViewById(
                                        AppResourceIds.id.answer_textview);
                                ObjectAnimator fontColorFadeIn = ObjectAnimator.ofObject(
                                        answerTextView, "textColor", new ArgbEvaluator(),
                                        textColor, Color.WHITE);
                                fontColorFadeIn.setDuration(1000);
                                fontColorFadeIn.start();

                                ImageView answerImageView = (ImageView) answerLayout.findViewById(
                                        AppResourceIds.id.answer_square);

                                if (answer.isCorrect()) {
                                    drawSlowTick(answerImageView);
                                } else {
                                    drawCross(answerImageView);
                                }
                            }
                            // 700 ms later the correct answers the user did not pick get a tick.
                            // The callback returns early if the fragment is no longer visible,
                            // since the rows may be gone.
                            final Answer lastClickedAnswer = clickedAnswerObject;
                            //Reveal the correct answers that were not clicked
                            root.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isVisible()) return;
                                    for (Answer correctAnswer : correctAnswers) {
                                        if (!clickedAnswers.contains(correctAnswer)
                                                && !correctAnswer.equals(lastClickedAnswer)) {
                                            ImageView imageView = (ImageView) answerViews.get(correctAnswer).findViewById(
                                                    AppResourceIds.id.answer_square);
                                            drawTick(imageView);
                                        }
                                    }
                                }
                            }, 700);
                        }
                    } else  {
                        //When clicked not the last answer, animate background to the selected color
                        ObjectAnimator colorFadeIn = ObjectAnimator.ofObject(container,
                                "backgroundColor", new ArgbEvaluator(), backgroundColor,
                                selectedColor);
                        // A pick that does not yet complete the count only fades the row to
                        // selectedColor.
                        colorFadeIn.setDuration(400);
                        colorFadeIn.start();
                    }
                } else {
                    //Deselect the answer on click, if already clicked
                    if (isClicked(clickedAnswerObject)) {
                        // Non-instant mode, deselecting: clear the row's square and cancel any
                        // scheduled submit, because the selection is no longer complete.
                        ImageView statusImageView = (ImageView) container.findViewById(AppResourceIds.id.answer_square);
                        statusImageView.setImageResource(android.R.color.transparent);
                        //The selection is no longer complete, so cancel the pending submit
                        cancelPendingSubmit();
                    } else {
                        //If more answers than required would be selected
                        if (clickedAnswers.size() + 1 > answersNumber) {
                            //Cancel the pending submit
                            cancelPendingSubmit();
                            // Single-answer questions swap the pick instead of refusing: the old
                            // row's square is cleared, the new one filled, and the submit is
                            // rescheduled for 900 ms.
                            if (answersNumber == 1) {
                                if (clickedAnswers.size() != 1) {
                                    // With one required answer the list must already hold exactly
                                    // one pick here; any other size throws.
                                    throw new RuntimeException("clickedAnswersList.size() != 1");
                                }

                                Answer clickedAnswer = clickedAnswers.get(0);
                                LinearLayout prevAnswerLayout = answerViews.get(clickedAnswer);
                                ImageView prevImageView = (ImageView) prevAnswerLayout
                                        .findViewById(AppResourceIds.id.answer_square);
                                prevImageView.setImageResource(android.R.color.transparent);
                                ImageView statusImageView = (ImageView) container.findViewById(AppResourceIds.id.answer_square);
                                drawFillingSquare(statusImageView);
                                //The swapped selection is complete again, so schedule the submit anew
                                root.postDelayed(submitRunnable, 900);
                            } else {
                                // Multi-answer questions refuse an extra pick with a dialog asking
                                // the user to deselect some answers; the list is left unchanged.
                                AlertDialog selectCountDialog = createSelectCountDialog(answersNumber);
                                selectCountDialog.show();
                                clickedAnswersHandled = true; // leaves the list unchanged
                            }
                        } else if (clickedAnswers.size() + 1 == answersNumber) {
                            // The pick that completes the count fills the square and schedules
                            // submitRunnable after 900 ms, so the user has a moment to change
                            // their mind.
                            ImageView statusImageView = (ImageView) container.findViewById(AppResourceIds.id.answer_square);
                            drawFillingSquare(statusImageView);
                            //Schedule the submit when the last required answer is selected
                            root.postDelayed(submitRunnable, 900);
                        } else {
                            // A pick below the count only fills its square.
                            ImageView statusImageView = (ImageView) container.findViewById(AppResourceIds.id.answer_square);
                            drawFillingSquare(statusImageView);
                        }
                    }
                }

                //Report the result to the listener
                if (showResultsInstantly) {
                    //If the answer wasn't deselected and the right answer count is reached
                    if (!isClicked(clickedAnswerObject) && clickedAnswers.size() + 1 == answersNumber) {
                        // Instant mode reports once, when the count is reached: result code 1 if
                        // all picks (including this one) are correct, -1 otherwise, with the
                        // streak from computeNextCount.
                        int resultCode = -1;
                        int nextStreak;
                        List<Answer> clickedAnswersPlusThisAnswer = new ArrayList<> ();
                        for (Answer clickedAnswer : clickedAnswers) clickedAnswersPlusThisAnswer.add(clickedAnswer);
                        clickedAnswersPlusThisAnswer.add(clickedAnswerObject);
                        if (allCorrect(clickedAnswersPlusThisAnswer)) {
                            resultCode = 1;
                            nextStreak = computeNextCount(question.getStreak(), true);
                        } else {
                            nextStreak = computeNextCount(question.getStreak(), false);
                        }
                        answerListener.onAnswerRecorded(question.getId(), question.getName(), nextStreak);
                        answerListener.onResultRecorded(question.getId(), question.getName(), resultCode);
                        // Stores the new streak on the question object after both listener calls.
                        question.setStreak(nextStreak);
                    }
                } else if(isClicked(clickedAnswerObject)) {
                    // Non-instant deselect: reports the unchanged streak and result code 0.
                    int currentStreak = question.getStreak();
                    answerListener.onAnswerRecorded(question.getId(), question.getName(), currentStreak);
                    answerListener.onResultRecorded(question.getId(), question.getName(), 0);
                } else if (clickedAnswers.size() + 1 > answersNumber) {
                    // Non-instant swap of a single pick: the result follows only the newly tapped
                    // answer. For multi-answer questions nothing is reported, because the dialog
                    // refused the pick.
                    if (answersNumber == 1) {
                        int nextStreak;
                        int resultCode = -1;
                        if (clickedAnswerObject.isCorrect()) {
                            nextStreak = computeNextCount(question.getStreak(), true);
                            resultCode = 1;
                        } else {
                            nextStreak = computeNextCount(question.getStreak(), false);
                        }
                        answerListener.onAnswerRecorded(question.getId(), question.getName(), nextStreak);
                        answerListener.onResultRecorded(question.getId(), question.getName(), resultCode);
                    }
                } else if (clickedAnswers.size() + 1 >= answersNumber) {
                    // Reached only when the new count equals answersNumber exactly, since the
                    // larger case is handled above; the result follows all picks as in instant
                    // mode.
                    int resultCode = -1;
                    int nextStreak;
                    List<Answer> clickedAnswersPlusThisAnswer = new ArrayList<> ();
                    for (Answer clickedAnswer : clickedAnswers) clickedAnswersPlusThisAnswer.add(clickedAnswer);
                    clickedAnswersPlusThisAnswer.add(clickedAnswerObject);
                    if (allCorrect(clickedAnswersPlusThisAnswer)) {
                        resultCode = 1;
                        nextStreak = computeNextCount(question.getStreak(), true);
                    } else {
                        nextStreak = computeNextCount(question.getStreak(), false);
                    }
                    answerListener.onAnswerRecorded(question.getId(), question.getName(), nextStreak);
                    answerListener.onResultRecorded(question.getId(), question.getName(), resultCode);
                }

                if (showResultsInstantly) {
                    //Disable the answer buttons when the right answer count is reached
                    if (!isClicked(clickedAnswerObject) && clickedAnswers.size() + 1 == answersNumber) {
                        // Locks every row once the result is shown, so instant mode never gets
                        // more picks than answersNumber.
                        for (LinearLayout answerLayout : answerViews.values()) {
                            answerLayout.setEnabled(false);
                        }
                    }
                }

                if (showResultsInstantly && !isClicked(clickedAnswerObject)
                        && clickedAnswers.size() + 1 == answersNumber) {
                    // Fills and reveals the explanation card when the result is shown.
                    explanationTextView.setText(question.getExplanation());
                    explanationCard.setVisibility(View.VISIBLE);
                }

                //If the results are not shown instantly and only 1 correct answer is required -
                // switch the row that is already clicked
                if (!showResultsInstantly && !isClicked(clickedAnswerObject)) {
                    // Completes the single-answer swap from above: the old pick at index 0 is
                    // replaced by the new one, keeping the list at size 1.
                    if (clickedAnswers.size() + 1 > answersNumber) {
                        if (answersNumber == 1) {
                            clickedAnswersHandled = true;
                            //Remove the previous answer from the list and add current one
                            clickedAnswers.remove(0);
                            clickedAnswers.add(clickedAnswerObject);
                        }
                    }
                }

                //Modify the list
                if (!clickedAnswersHandled) {
                    // This update must stay last, because every check above uses the list as it
                    // was before this tap, for example clickedAnswers.size() + 1.
                    if (isClicked(clickedAnswerObject)) {
                        clickedAnswers.remove(clickedAnswerObject);
                    } else {
                        clickedAnswers.add(clickedAnswerObject);
                    }
                }
                // Sent after every tap, with the list as it now stands, including taps whose
                // change the dialog refused.
                answerListener.onAnswersChanged(question.getId(), question.getName(), clickedAnswers);
            }
        };

        //Create answer views and add them to the answers container
        LinearLayout answersContainer = (LinearLayout) root.findViewById(AppResourceIds.id.answers_container);
        // Adds one row per answer in the question's order; a divider goes between rows but not
        // after the last.
        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);

            // Rows are inflated without a parent, then appended with index -1 (the end of the
            // container).
            LinearLayout singleAnswerContainer = (LinearLayout) inflater.inflate(
                    AppResourceIds.layout.item_answer, null);
            answerViews.put(answer, singleAnswerContainer);
            answersContainer.addView(singleAnswerContainer, -1);
            if (i != answers.size() - 1) { //add divider for non-last answer
                View dividerView = inflater.inflate(AppResourceIds.layout.item_divider, answersContainer, false);
                answersContainer.addView(dividerView);
            }

            ImageView answerImageView = (ImageView) singleAnswerContainer.findViewById(
                    AppResourceIds.id.answer_imageview);
            TextView answerTextView = (TextView) singleAnswerContainer.findViewById(
                    AppResourceIds.id.answer_textview);

            // An answer shows either its image, looked up by its lower-cased name like the
            // question image, or its text, never both.
            if (!TextUtils.isEmpty(answer.getImageName())) {
                answerImageView.setVisibility(View.VISIBLE);
                answerTextView.setVisibility(View.GONE);
                answerImageView.setImageResource(getResources().getIdentifier(answer.getImageName()
                        .toLowerCase(), "drawable", getActivity().getPackageName()));
            } else {
                answerImageView.setVisibility(View.GONE);
                answerTextView.setVisibility(View.VISIBLE);
                answerTextView.setText(answer.getText());
            }

            // All rows share one listener, which finds the answer through answerViews.
            singleAnswerContainer.setOnClickListener(answerClickListener);
        }

        if (showResultsInstantly) {
            // These views are looked up only in instant mode; showExplanation and the click
            // handler use them only on that path.
            explanationTextView = (TextView) root.findViewById(
                    AppResourceIds.id.question_dvsa_explanation_textview);
            explanationCard = (CardView) root.findViewById(AppResourceIds.id.dvsa_explanation_cardview);
        }

        scrollView = (ScrollView) root.findViewById(AppResourceIds.id.global_scrollview);

        if (showResultsInstantly) {
            // A one-shot listener records the content view's window y after the next layout and
            // then removes itself. Example: content top at y 80 makes scrollOffset 80.
            contentView = getActivity().findViewById(android.R.id.content);
            contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] loc = new int[2];
                    contentView.getLocationInWindow(loc);
                    scrollOffset = loc[1];
                    contentView.removeOnLayoutChangeListener(this);
                }
            });
        }

        long[] clickedAnswersArray;
        // Saved instance state takes precedence over the factory arguments, so picks made after
        // creation survive a configuration change.
        if (savedInstanceState == null) {
            clickedAnswersArray = getArguments().getLongArray("clicked_answers_ids");
        } else {
            clickedAnswersArray = savedInstanceState.getLongArray("clicked_answers_ids");
        }

        //Highlight all the previously clicked answers, if restored state is used
        if (clickedAnswersArray != null) {
            // Saved ids are matched against the question's answers; ids with no matching answer
            // are ignored.
            for (int i = 0; i < clickedAnswersArray.length; i++) {
                long clickedAnswerId = clickedAnswersArray[i];
                for (Answer answer : answers) {
                    if (answer.getId() == clickedAnswerId) {
                        clickedAnswers.add(answer);
                    }
                }
            }

            //Highlight the clicked answers
            if (clickedAnswers.size() > 0) {
                if (showResultsInstantly) {
                    // A complete restored selection is redrawn in its final state without
                    // animation. Every correct answer gets a tick, chosen correct rows turn green,
                    // and chosen wrong rows turn red with a cross.
                    if (clickedAnswers.size() == answersNumber) {
                        for (Answer correctAnswer : correctAnswers) {
                            LinearLayout singleAnswerContainer = answerViews.get(correctAnswer);
                            ImageView answerSquareView =
                                    (ImageView) singleAnswerContainer.findViewById(AppResourceIds.id.answer_square);
                            answerSquareView.setImageResource(AppResourceIds.drawable.ic_tick);
                        }

                        for (Answer clickedAnswer : clickedAnswers) {
                            LinearLayout singleAnswerContainer = answerViews.get(clickedAnswer);

                            //Color the clicked answers
                            if (clickedAnswer.isCorrect()) {
                                singleAnswerContainer.setBackgroundColor(greenColor);
                                TextView answerTextView = (TextView) singleAnswerContainer.findViewById(
                                        AppResourceIds.id.answer_textview);
                                answerTextView.setTextColor(Color.WHITE);
                            } else {
                                ImageView answerSquareView = (ImageView) singleAnswerContainer
                                        .findViewById(AppResourceIds.id.answer_square);
                                answerSquareView.setImageResource(AppResourceIds.drawable.ic_cross_auxiliary);
                                singleAnswerContainer.setBackgroundColor(redColor);
                                TextView answerTextView = (TextView) singleAnswerContainer
                                        .findViewById(AppResourceIds.id.answer_textview);
                                answerTextView.setTextColor(Color.WHITE);
                            }
                        }
                    } else {
                        // A partial selection only gets the selected background.
                        for (Answer clickedAnswer : clickedAnswers) {
                            answerViews.get(clickedAnswer).setBackgroundColor(selectedColor);
                        }
                    }
                } else {
                    // Non-instant mode draws the static filled square on each restored pick; no
                    // submit is scheduled.
                    for (Answer clickedAnswer : clickedAnswers) {
                        LinearLayout singleAnswerContainer = answerViews.get(clickedAnswer);
                        ImageView answerSquareView =
                                (ImageView) singleAnswerContainer.findViewById(AppResourceIds.id.answer_square);
                        answerSquareView.setImageResource(AppResourceIds.drawable.filling_square_vector);
                    }
                }

                //If restored the full answers state, disable the question
                if (showResultsInstantly) {
                    // As after a live completion, the rows are locked and the explanation is
                    // shown.
                    if (clickedAnswers.size() == answersNumber) {
                        for (LinearLayout answerLayout : answerViews.values()) {
                            answerLayout.setEnabled(false);
                        }
                    }
                }

                if (showResultsInstantly) {
                    if (clickedAnswers.size() == answersNumber) {
                        explanationTextView.setText(question.getExplanation());
                        explanationCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picks as answer ids in selection order, under the same key the factory uses.
        long[] clickedAnswersArray = new long[clickedAnswers.size()];
        for (int i = 0; i < clickedAnswers.size(); i++) {
            clickedAnswersArray[i] = clickedAnswers.get(i).getId();
        }
        outState.putLongArray("clicked_answers_ids", clickedAnswersArray);
    }

    /**
     * Kept in a field so the same instance can be removed by cancelPendingSubmit; when run, it
     * notifies the listener only while the fragment is visible.
     */
    Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isVisible()) return;
            answerListener.onQuestionViewed(question.getId(), question.getName());
        }
    };

    public void cancelPendingSubmit() {
        // Needs the fragment's view to exist and be attached, since View.getHandler returns null
        // when detached.
        getView().getHandler().removeCallbacks(submitRunnable);
    }

    //Cross icon drawing helper
    public void drawCross(final ImageView imageView) {
        // Draws the cross as two animated strokes: the first starts now, and the second replaces
        // it after 350 ms if the fragment is still visible.
        final AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat
                .create(getActivity(), AppResourceIds.drawable.avd_cross_first_line);
        imageView.setImageDrawable(drawable);
        drawable.start();
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) return;
                AnimatedVectorDrawableCompat avdCross = AnimatedVectorDrawableCompat
                        .create(getActivity(), AppResourceIds.drawable.avd_cross_second_line);
                imageView.setImageDrawable(avdCross);
                avdCross.start();
            }
        }, 350);
    }

    //Tick icon drawing helper
    public void drawTick(ImageView imageView) {
        // Replaces the row's status image with a freshly created animated tick and starts it;
        // drawSlowTick and drawFillingSquare do the same with their own drawables.
        AnimatedVectorDrawableCompat tickIcon = AnimatedVectorDrawableCompat
                .create(getActivity(), AppResourceIds.drawable.avd_tick);
        imageView.setImageDrawable(tickIcon);
        tickIcon.start();
    }

    //Slow tick icon drawing helper
    public void drawSlowTick(ImageView imageView) {
        AnimatedVectorDrawableCompat tickIcon = AnimatedVectorDrawableCompat
                .create(getActivity(), AppResourceIds.drawable.avd_slow_tick);
        imageView.setImageDrawable(tickIcon);
        tickIcon.start();
    }

    //Filling square icon drawing helper
    public void drawFillingSquare(ImageView imageView) {
        AnimatedVectorDrawableCompat squareIcon = AnimatedVectorDrawableCompat
                .create(getActivity(), AppResourceIds.drawable.avd_filling_square);
        imageView.setImageDrawable(squareIcon);
        squareIcon.start();
    }

    public void setLabelVisible(boolean visible) {
        // Safe to call before the view exists; the flag is also applied from question.isFlagged()
        // when the view is created.
        if (labeledLayout != null) {
            labeledLayout.setLabelVisible(visible);
        }
    }

    public void showExplanation() {
        // In instant mode with a complete selection, scrolls to the visible explanation card and
        // flashes it. Otherwise the explanation is shown in a dialog, because the card is hidden
        // or absent.
        if (showResultsInstantly) {
            if (clickedAnswers.size() == correctAnswers.size()) {
                int[] loc = new int[2];
                explanationCard.getLocationInWindow(loc);
                // Converts the card's window y to a scroll position. Example: card at y 900,
                // scrollOffset 80, current scrollY 200 gives a target of 1020.
                final int targetScrollPosition = loc[1] - scrollOffset + scrollView.getScrollY();
                //Run the scroll
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(scrollView.getScrollX(), targetScrollPosition);
                    }
                });
                //Run the anim
                ObjectAnimator backColorAnim = ObjectAnimator.ofObject(explanationCard,
                        "backgroundColor", new ArgbEvaluator(), backgroundColor, backgroundColor,
                        Color.parseColor("#ffee58"), Color.parseColor("#ffee58"), backgroundColor);
                // Five keyframes spread evenly over 1000 ms give four 250 ms steps: hold the
                // background, fade to the highlight colour, hold it, and fade back.
                backColorAnim.setDuration(1000);
                backColorAnim.start();
            } else {
                //Show dialog
                AlertDialog explanationDialog = createExplanationDialog();
                explanationDialog.show();
            }
        } else {
            //Show dialog
            AlertDialog explanationDialog = createExplanationDialog();
            explanationDialog.show();
        }
    }

    /**
     * Compares with equals, so the result follows how Answer defines equality.
     */
    private boolean isClicked(Answer answer) {
        for (Answer clickedAnswer : clickedAnswers) {
            if (clickedAnswer.equals(answer)) return true;
        }
        return false;
    }

    /**
     * Looks only at earlier picks, not the one being tapped.
     */
    private boolean hasIncorrectClick() {
        for (Answer clickedAnswer : clickedAnswers) {
            if (!clickedAnswer.isCorrect()) return true;
        }
        return false;
    }

    /**
     * The parameter shadows the field, so callers pass the list including the current tap. An
     * empty list returns true.
     */
    private boolean allCorrect(List<Answer> clickedAnswers) {
        for (Answer clickedAnswer : clickedAnswers) {
            if (!clickedAnswer.isCorrect()) return false;
        }
        return true;
    }

    /**
     * Returns the row of the first correct answer in HashMap iteration order, which is not fixed
     * when there are several correct answers; it throws if none is correct.
     */
    public View getCorrectAnswerView() {
        for (Map.Entry<Answer, LinearLayout> entry : answerViews.entrySet()) {
            if (entry.getKey().isCorrect()) return entry.getValue();
        }
        throw new RuntimeException("No correct answer");
    }

    public void scrollToCorrectAnswer(final Runnable callback) {
        if (scrollView == null) {
            // If scrollView is missing, logs it to Crashlytics when the saved crash-report setting
            // (default true) allows, then looks the view up again from getView().
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    "app_settings", Context.MODE_PRIVATE);
            boolean crashReportsEnabled = preferences.getBoolean(
                    "crash_reports_enabled_current_value", true);
            if (crashReportsEnabled) Crashlytics.log("scrollToCorrectAnswer: globalScrollView == null");
            scrollView = (ScrollView) getView().findViewById(AppResourceIds.id.global_scrollview);
        }

        final View correctAnswerView = getCorrectAnswerView();
        int[] loc = new int[2];
        correctAnswerView.getLocationInWindow(loc);
        // Uses the same conversion from window y to scroll position as showExplanation.
        final int targetScrollPosition = loc[1] - scrollOffset + scrollView.getScrollY();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollView.getScrollX(), targetScrollPosition);
                // The callback is posted 150 ms after the smooth scroll starts.
                scrollView.postDelayed(callback, 150);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement AnswerListener, or the cast throws; a non-Activity
        // context leaves the listener unset.
        if (context instanceof Activity) answerListener = (AnswerListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the click handler and submitRunnable call it without a null check.
        answerListener = null;
    }

    private AlertDialog createSelectCountDialog(int count) {
        // The dialog's buttons exist only once it is shown, so the accent colour is applied in the
        // OnShowListener; createExplanationDialog does the same.
        String title = "Select " + count + " answers";
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(AppResourceIds.string.deselect_some_answers)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                yesButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
            }
        });
        return dialog;
    }

    private AlertDialog createExplanationDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("DVSA explanation")
                .setMessage(question.getExplanation())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                yesButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
            }
        });
        return dialog;
    }

    /**
     * Result codes sent by this fragment: 1 when all picks are correct, -1 when any is wrong, and
     * 0 when a non-instant pick is withdrawn. The streak comes from computeNextCount.
     */
    public interface AnswerListener {
        void onQuestionViewed(long questionId, String questionName);
        void onAnswersChanged(long questionId, String questionName, List<Answer> answers);
        void onAnswerRecorded(long questionId, String questionName, int streak);
        void onResultRecorded(long questionId, String questionName, int resultCode);
    }

    /**
     * Computes the next streak value of a question after it was answered.
     * @param prevStreak the current streak value
     * @param success whether the question was answered correctly
     * @return the new streak value
     */
    public static int computeNextCount(int prevStreak, boolean success) {
        int result;
        // Successes count up from 0 or more, and failures count down from 0 or less; a failure
        // after a positive run resets to -1, and a success after a negative run restarts at 1.
        // Examples: 3 then success gives 4, -2 then success gives 1, 3 then failure gives -1, 0
        // then failure gives -1, and -2 then failure gives -3.
        if (success) {
            if(prevStreak >= 0){
                result = prevStreak + 1;
            } else{
                //a negative streak restarts at 1
                result = 1;
            }
        } else {
            if(prevStreak > 0){
                result = -1; //failed to remember the question - reset the streak
            } else{
                result = prevStreak - 1;
            }
        }
        return result;
    }
}
