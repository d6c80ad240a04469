/*
 * Shows a three-step prompt, built from a header layout inflated into this vertical LinearLayout.
 * Step 1 asks for an opinion: confirming moves to step 2, which asks for a store rating, and
 * declining moves to step 3, which asks for feedback. In step 2, confirming opens the Amazon
 * Appstore or Google Play listing for the current build, logs a "Rating" event when analytics is
 * enabled, and closes the prompt. In step 3, confirming notifies the FeedbackListener and then
 * closes; declining in steps 2 and 3 only closes. Closing is left to the optional
 * RequestCloseListener, because the view never hides itself.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.startscreen.MainActivity;

public class RequestForFeedbackView extends LinearLayout {

    /**
     * Optional; it may be null, and every call through it is guarded.
     */
    private FeedbackListener feedbackListener;
    private TextView confirmText;
    private TextView negateText;
    private RequestCloseListener closeListener;
    private TextView questionText;
    // 1: asking for an opinion, 2: asking to rate the app, 3: asking for feedback
    private int currentStep = 1;

    /**
     * The AttributeSet constructor lets the view be declared in XML layouts; all setup happens in
     * initView.
     */
    public RequestForFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(final Context context) {
        // The view fills the parent's width and wraps its content's height.
        ViewGroup.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setBackgroundColor(AppHelper.getThemeColor(context, AppResourceIds.ColorRes.mainBackground));
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the header's views become children of this layout and
        // findViewById on this view can find them.
        inflater.inflate(AppResourceIds.LayoutRes.header_request_for_feedback, this, true);

        questionText = (TextView) findViewById(AppResourceIds.IdRes.question_textview);

        negateText = (TextView) findViewById(AppResourceIds.IdRes.negate_textview);
        confirmText = (TextView) findViewById(AppResourceIds.IdRes.confirm_textview);

        confirmText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // What confirming does depends on the current step.
                switch (currentStep) {
                    case 1:
                        currentStep = 2;

                        updateTexts(context);
                        break;

                    case 2:
                        // The build flavour picks the store listing that is opened.
                        if (MainActivity.isAmazonBuild(context)) {
                            AppHelper.openAmazonAppstoreListing(context);
                        } else {
                            AppHelper.openGooglePlayListing(context);
                        }

                        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                        boolean analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
                        // The rating event is logged only when the analytics preference is true;
                        // it defaults to true when absent.
                        if (analyticsEnabled) {
                            Answers.getInstance().logCustom(new CustomEvent("Rating").putCustomAttribute("Platform", "Google Play")
                                    .putCustomAttribute("Incentivized", "NO")
                                    .putCustomAttribute("Integrated prompt", "NO"));
                        }

                        // Closing is requested only if a listener was set; without one the prompt
                        // stays on screen.
                        if (closeListener != null) {
                            closeListener.onRequestClosed();
                        }
                        break;

                    case 3:
                        if (feedbackListener != null) {
                            feedbackListener.onFeedbackRequested();
                        }

                        if (closeListener != null) {
                            closeListener.onRequestClosed();
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        negateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining in step 1 moves on to the feedback question, while in steps 2 and 3 it
                // only asks to close.
                switch (currentStep) {
                    case 1:
                        currentStep = 3;

                        updateTexts(context);
                        break;

                    case 2:
                        if (closeListener != null) {
                            closeListener.onRequestClosed();
                        }
                        break;

                    case 3:
                        if (closeListener != null) {
                            closeListener.onRequestClosed();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Fills in the step 1 texts, since currentStep starts at 1.
        updateTexts(context);
    }

    /**
     * Sets the question and both button labels from string resources for the current step; the
     * step 2 question depends on the build's store.
     */
    private void updateTexts(Context context) {
        switch (currentStep) {
            case 1:
                questionText.setText(AppResourceIds.StringRes.asking_for_opinion_question);
                negateText.setText(AppResourceIds.StringRes.asking_for_opinion_negation);
                confirmText.setText(AppResourceIds.StringRes.asking_for_opinion_confirmation);
                break;
            case 2:
                if (MainActivity.isAmazonBuild(context)) {
                    questionText.setText(AppResourceIds.StringRes.asking_to_rate_on_amazon_question);
                } else {
                    questionText.setText(AppResourceIds.StringRes.asking_to_rate_on_google_play_question);
                }
                negateText.setText(AppResourceIds.StringRes.asking_to_rate_negation);
                confirmText.setText(AppResourceIds.StringRes.asking_to_rate_confirmation);
                break;
            case 3:
                questionText.setText(AppResourceIds.StringRes.asking_to_give_feedback_question);
                negateText.setText(AppResourceIds.StringRes.asking_to_give_feedback_negation);
                confirmText.setText(AppResourceIds.StringRes.asking_to_give_feedback_confirmation);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null means close requests are ignored.
     */
    public void setOnRequestCloseListener(RequestCloseListener listener) {
        closeListener = listener;
    }

    /**
     * Replaces any earlier provider; with null, confirming in step 3 only closes the prompt.
     */
    public void setFeedbackProvider(FeedbackListener provider) {
        feedbackListener = provider;
    }

    public interface FeedbackListener {
        void onFeedbackRequested();
    }

    public interface RequestCloseListener {
        void onRequestClosed();
    }
}
