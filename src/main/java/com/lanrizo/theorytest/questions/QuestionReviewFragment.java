/*
 * Shows one question in review form after a test: the question image and text, a verdict word
 * taken from the mark, each answer row with a tick or cross and a tinted background for picked
 * answers, and the explanation card. newInstance packs the question, the mark and the picked
 * answer ids into the arguments, and onCreate unpacks them and resolves the colours. onCreateView
 * then builds every view and records the window top of the activity's content view once.
 * highlightExplanation uses that top to scroll to the explanation and flash it, so it needs
 * onCreateView to have run first.
 */
package com.lanrizo.theorytest.questions;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;

import java.util.List;

public class QuestionReviewFragment extends Fragment {

    private static final int accentColor = Color.parseColor("#01579b");
    private Question question;
    /**
     * Mark convention used by the verdict switch: -1 is wrong, 1 is correct, and any other value
     * is unanswered.
     */
    private int questionMark = -1;
    private LabeledLinearLayout labeledLayout;
    /**
     * Null when newInstance got no list; isClicked then reports every answer as not picked.
     */
    private long[] clickedAnswerIds;
    private int cellBackgroundColor, wrongColor, correctColor;
    private TextView explanationView;
    private CardView explanationCard;
    private ScrollView scrollView;
    private View contentView;
    /**
     * Window y of the activity content view, set once by a layout listener, and 0 until that
     * listener fires; it turns window coordinates into scroll offsets.
     */
    private int contentTop;

    /**
     * The list is copied into a primitive long[] because Bundle stores long arrays. For a null
     * list the key is never written, so getLongArray in onCreate yields null.
     */
    public static QuestionReviewFragment newInstance(Question question, int questionMark, List<Long> clickedAnswerIds) {
        QuestionReviewFragment qf = new QuestionReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("question_arg", question);
        args.putInt("question_mark", questionMark);
        if (clickedAnswerIds != null) {
            long[] ids = new long[clickedAnswerIds.size()];
            for (int i = 0; i < clickedAnswerIds.size(); i++) {
                ids[i] = clickedAnswerIds.get(i);
            }
            args.putLongArray("clicked_answers_ids", ids);
        }
        qf.setArguments(args);
        return qf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is expected to be non-null here, which holds when the fragment is created
        // through newInstance.
        question = getArguments().getParcelable("question_arg");
        questionMark = getArguments().getInt("question_mark");
        clickedAnswerIds = getArguments().getLongArray("clicked_answers_ids");
        cellBackgroundColor = AppHelper.getThemeColor(getActivity(), AppResourceIds.ColorRes.cellBackground);
        wrongColor = ContextCompat.getColor(getActivity(), AppResourceIds.CompatColorRes.compatibleRedColor);
        // Alpha 204 of 255 is about 80% opacity, so the row tint lets the card background show
        // through slightly.
        wrongColor = ColorUtils.setAlphaComponent(wrongColor, 204);
        correctColor = ContextCompat.getColor(getActivity(), AppResourceIds.CompatColorRes.compatibleGreenColor);
        correctColor = ColorUtils.setAlphaComponent(correctColor, 204);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResourceIds.LayoutRes.fragment_question_review, container, false);

        question.prepareAnswers();

        ImageView imageView = (ImageView)rootView.findViewById(AppResourceIds.IdRes.question_imageview);
        if (TextUtils.isEmpty(question.getImageName())) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // The drawable is looked up by the lowercased image name at run time; getIdentifier
            // returns 0 when no drawable has that name.
            int resID = getResources().getIdentifier(question.getImageName().toLowerCase(), "drawable", getActivity().getPackageName());
            imageView.setImageResource(resID);
        }

        TextView questionContentTextView = (TextView) rootView.findViewById(AppResourceIds.IdRes.question_content_textview);
        questionContentTextView.setText(question.getText());

        labeledLayout = (LabeledLinearLayout) rootView.findViewById(AppResourceIds.IdRes.labeledlinearlayout);
        labeledLayout.setLabelVisible(question.isFlagged());

        TextView questionMarkTextView = (TextView) rootView.findViewById(AppResourceIds.IdRes.question_mark_textview);
        // The position of default among the cases does not matter: 0 or any value other than -1
        // and 1 shows UNANSWERED.
        switch (questionMark) {
            case -1:
                questionMarkTextView.setText("WRONG");
                questionMarkTextView.setTextColor(Color.parseColor("#d50000"));
                break;
            default:
                questionMarkTextView.setText("UNANSWERED");
                questionMarkTextView.setTextColor(Color.parseColor("#ffa500"));
                break;
            case 1:
                questionMarkTextView.setText("CORRECT");
                questionMarkTextView.setTextColor(Color.parseColor("#00c853"));
                break;
        }

        ViewGroup answersContainer = (ViewGroup) rootView.findViewById(AppResourceIds.IdRes.answers_container);

        List<Answer> answers = question.getAnswers();

        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);
            // The row is inflated with no parent and then appended, because index -1 means the end
            // of the container.
            LinearLayout answerLayout = (LinearLayout) inflater.inflate(AppResourceIds.LayoutRes.item_answer, null);

            answersContainer.addView(answerLayout, -1);

            // The divider goes after the row just added, so dividers separate rows and none is
            // placed after the last row.
            if (i != answers.size() - 1) {
                //Add divider
                View divider = inflater.inflate(AppResourceIds.LayoutRes.item_divider, null);
                answersContainer.addView(divider, answersContainer.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ImageView answerImageView = (ImageView)answerLayout.findViewById(AppResourceIds.IdRes.answer_imageview);
            TextView answerText = (TextView) answerLayout.findViewById(AppResourceIds.IdRes.answer_textview);

            if (!TextUtils.isEmpty(answer.getImageName())) {
                answerImageView.setVisibility(View.VISIBLE);
                answerText.setVisibility(View.GONE);
                int resID = getResources().getIdentifier(answer.getImageName().toLowerCase(), "drawable", getActivity().getPackageName());
                answerImageView.setImageResource(resID);
            } else {
                answerImageView.setVisibility(View.GONE);
                answerText.setVisibility(View.VISIBLE);
                answerText.setText(answer.getText());
            }

            // Correct answers always get a tick, but only a picked one gets the green tint. A
            // wrong answer is marked with a cross and red tint only when it was picked; unpicked
            // wrong answers keep their inflated look.
            if (answer.isCorrect()) {
                //Correct answer
                ImageView answerSquare = (ImageView)answerLayout.findViewById(AppResourceIds.IdRes.answer_square);
                answerSquare.setImageResource(AppResourceIds.DrawableRes.ic_tick);

                boolean isClicked = isClicked(answer.getId());
                if (isClicked) {
                    answerLayout.setBackgroundColor(correctColor);
                    answerText.setTextColor(Color.WHITE);
                }
            } else {
                //Incorrect answer
                boolean isClicked = isClicked(answer.getId());
                if (isClicked) {
                    ImageView answerSquare = (ImageView)answerLayout.findViewById(AppResourceIds.IdRes.answer_square);
                    answerSquare.setImageResource(AppResourceIds.DrawableRes.ic_cross_auxiliary);

                    answerLayout.setBackgroundColor(wrongColor);
                    answerText.setTextColor(Color.WHITE);
                }
            }

        }

        explanationView = (TextView) rootView.findViewById(AppResourceIds.IdRes.question_dvsa_explanation_textview);
        explanationView.setText(question.getExplanation());

        explanationCard = (CardView) rootView.findViewById(AppResourceIds.IdRes.dvsa_explanation_cardview);
        // The card is forced visible whatever its layout default, so highlightExplanation always
        // has something to scroll to.
        explanationCard.setVisibility(View.VISIBLE);

        scrollView = (ScrollView) rootView.findViewById(AppResourceIds.IdRes.global_scrollview);
        contentView = getActivity().findViewById(android.R.id.content);
        // The listener is attached to the activity's content view, not this fragment's view, and
        // it removes itself after the first layout, so contentTop is captured only once.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] location = new int[2];
                contentView.getLocationInWindow(location);
                contentTop = location[1];
                contentView.removeOnLayoutChangeListener(this);
            }
        });


        return rootView;
    }

    /**
     * Linear scan over the picked ids; the arrays are small, one entry per answer clicked.
     */
    private boolean isClicked(long answerID) {
        if (clickedAnswerIds == null) {
            return false;
        }

        for (int j = 0; j < clickedAnswerIds.length; j++) {
            if (clickedAnswerIds[j] == answerID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scroll target is the card's window y minus contentTop plus the current scroll, for example
     * 1500 - 80 + 200 = 1620. The scroll is posted so that it runs after pending layout work. The
     * five colour keyframes fall at 0, 250, 500, 750 and 1000 ms: the card holds its colour, fades
     * to yellow, holds yellow, then fades back.
     */
    public void highlightExplanation() {
        int[] location = new int[2];
        explanationCard.getLocationInWindow(location);
        final int targetScrollY = location[1] - contentTop + scrollView.getScrollY();

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollView.getScrollX(), targetScrollY);
            }
        });
        ObjectAnimator anim = ObjectAnimator.ofObject(explanationCard, "backgroundColor",
                new ArgbEvaluator(),
                cellBackgroundColor, cellBackgroundColor, Color.parseColor("#ffee58"), Color.parseColor("#ffee58"), cellBackgroundColor);
        anim.setDuration(1000);
        anim.start();
    }

    /**
     * labeledLayout is null until onCreateView runs, so a call made earlier is ignored rather than
     * failing.
     */
    public void setLabelVisible(boolean visible) {
        if (labeledLayout != null) {
            labeledLayout.setLabelVisible(visible);
        }
    }
}
