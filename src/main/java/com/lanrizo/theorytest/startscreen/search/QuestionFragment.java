/*
 * Renders one question as a read-only page: its image, text, last-attempt status, and every answer
 * marked with a tick or a cross. It also shows a flag label and an explanation dialog. newInstance
 * stores the Question in the arguments and onCreate reads it back, so the pager's FragmentManager
 * can rebuild the fragment. The hosting activity calls setLabelVisible and showExplanation on
 * whichever page is visible.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;
import com.lanrizo.theorytest.questions.Answer;
import com.lanrizo.theorytest.questions.Question;

import java.util.List;

public class QuestionFragment extends Fragment {

    private static final String QUESTION_ARG = "question_arg";

    /**
     * Read from the arguments in onCreate, which runs before onCreateView uses it.
     */
    private Question question;
    /**
     * Stays null until onCreateView runs, which is why setLabelVisible checks it.
     */
    private LabeledLinearLayout explanationLayout;

    /**
     * Arguments set through setArguments are kept when Android recreates the fragment, unlike
     * constructor parameters.
     */
    public static QuestionFragment newInstance(Question question) {
        Bundle args = new Bundle();
        args.putParcelable(QUESTION_ARG, question);

        QuestionFragment questionFragment = new QuestionFragment();
        questionFragment.setArguments(args);
        return questionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        question = getArguments().getParcelable(QUESTION_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResourceIds.LayoutRes.fragment_revise_search_result, container, false);

        // Question image
        ImageView questionImageView = (ImageView) view.findViewById(AppResourceIds.IdRes.question_imageview);
        String questionImageName = question.getImageName();
        if (TextUtils.isEmpty(questionImageName)) {
            questionImageView.setVisibility(View.GONE);
        } else {
            questionImageView.setVisibility(View.VISIBLE);
            // The drawable is looked up by the lower-cased name. getIdentifier returns 0 when no
            // drawable has that name.
            int imageResource = getResources().getIdentifier(questionImageName.toLowerCase(), "drawable", getActivity().getPackageName());
            questionImageView.setImageResource(imageResource);
        }

        // Question content
        TextView questionContent = (TextView) view.findViewById(AppResourceIds.IdRes.question_content_textview);
        String questionText = question.getText();
        questionContent.setText(questionText);

        explanationLayout = (LabeledLinearLayout) view.findViewById(AppResourceIds.IdRes.labeledlinearlayout);
        explanationLayout.setLabelVisible(question.isFlagged());

        // The sign of attempts carries the last result: positive means correct, negative means
        // wrong, zero means unanswered. The three branches cover every int.
        int attempts = question.getStreak();
        TextView lastAttemptTextView = (TextView) view.findViewById(AppResourceIds.IdRes.question_attempts_textview);
        if (attempts > 0) {
            lastAttemptTextView.setText("Last attempt was correct");
            lastAttemptTextView.setTextColor(Color.parseColor("#00c853"));
        } else if (attempts < 0) {
            lastAttemptTextView.setText("Last attempt was wrong");
            lastAttemptTextView.setTextColor(Color.parseColor("#d50000"));
        } else if (attempts == 0) {
            lastAttemptTextView.setText("Unanswered");
            lastAttemptTextView.setTextColor(Color.parseColor("#ffa500"));
        }

        // Answers
        ViewGroup answersContainer = (ViewGroup) view.findViewById(AppResourceIds.IdRes.answers_container);
        List<Answer> answers = question.getAnswers();
        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);

            // Inflated without a parent, so the layout params are given explicitly in addView.
            LinearLayout answerLayout = (LinearLayout) inflater.inflate(AppResourceIds.LayoutRes.item_answer, null);
            // Inserting at getChildCount() - 1 places each view just before the container's last
            // child. That child stays at the bottom and the answers keep their order.
            answersContainer.addView(answerLayout, answersContainer.getChildCount() - 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Insert answer divider
            if (i != answers.size() - 1) {
                View answerDivider = inflater.inflate(AppResourceIds.LayoutRes.item_divider, null);
                answersContainer.addView(answerDivider, answersContainer.getChildCount() - 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ImageView answerImage = (ImageView) answerLayout.findViewById(AppResourceIds.IdRes.answer_imageview);
            TextView answerText = (TextView) answerLayout.findViewById(AppResourceIds.IdRes.answer_textview);

            String answerImageName = answer.getImageName();
            // An answer with an image shows only the image and hides its text.
            if (!TextUtils.isEmpty(answerImageName)) {
                answerImage.setVisibility(View.VISIBLE);
                answerText.setVisibility(View.GONE);
                int imageResource = getResources().getIdentifier(answerImageName.toLowerCase(), "drawable", getActivity().getPackageName());
                answerImage.setImageResource(imageResource);
            } else {
                answerImage.setVisibility(View.GONE);
                answerText.setVisibility(View.VISIBLE);
                answerText.setText(answer.getText());
            }

            // Tick correct answers, cross wrong ones
            if (answer.isCorrect()) {
                ((ImageView) answerLayout.findViewById(AppResourceIds.IdRes.answer_square)).setImageResource(AppResourceIds.DrawableRes.ic_tick);
            } else {
                ((ImageView) answerLayout.findViewById(AppResourceIds.IdRes.answer_square)).setImageResource(AppResourceIds.DrawableRes.ic_cross_auxiliary);
            }
        }

        return view;
    }

    public void setLabelVisible(boolean labelVisible) {
        // Calls that arrive before the view exists are ignored. onCreateView then sets the label
        // from question.isFlagged().
        if (explanationLayout != null) {
            explanationLayout.setLabelVisible(labelVisible);
        }
    }

    public void showExplanation() {
        createExplanationDialog().show();
    }

    private AlertDialog createExplanationDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("DVSA explanation")
                .setMessage(this.question.getExplanation())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // AlertDialog creates its buttons only when shown, so the accent colour is applied in the
        // show listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(getActivity()));
            }
        });

        return dialog;
    }
}
