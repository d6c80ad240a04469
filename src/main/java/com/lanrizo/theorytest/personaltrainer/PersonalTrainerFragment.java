/*
 * Shows the personal trainer start screen with pass rates, a question count and, while any
 * category is still locked, a full version offer. onCreateView reads the "app_settings"
 * preferences, opens a TheoryDatabase with the primary-categories flag and binds the views. Each
 * onResume recomputes the figures, so they refresh when the user comes back from the trainer. The
 * host activity must implement both StartScreenListener and PracticeFragment.PracticeTutorialHost:
 * onAttach casts it to both, and onDetach clears them. The options menu shows only the learning
 * curve item, which opens LearningCurveActivity.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.StartScreenListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class PersonalTrainerFragment extends Fragment {

    /**
     * Set in onAttach and null after onDetach; onResume and onPrepareOptionsMenu use it to set the
     * screen title and toolbar state.
     */
    private StartScreenListener activityHost;
    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;
    /**
     * Receives the tap on the full version text; it is the same host activity as activityHost,
     * cast to another interface.
     */
    private PracticeFragment.PracticeTutorialHost fullVersionListener;
    /**
     * Created in onCreateView and queried in onResume, which relies on the lifecycle running
     * onCreateView first.
     */
    private TheoryDatabase questionRepository;
    private ProgressBar ringProgressBar;
    private TextView answeredOnceText;
    private TextView answeredTwiceText;
    private TextView questionCountText;
    private FrameLayout fullVersionFrame;
    private ViewGroup trainerInset;
    private TextView fullVersionText;

    public PersonalTrainerFragment() {
    }

    public static PersonalTrainerFragment newInstance() {
        return new PersonalTrainerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences settings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The flag defaults to true, and the FirebaseAnalytics instance is only fetched when it is
        // on; analytics stays null otherwise, so every later use checks analyticsEnabled first.
        analyticsEnabled = settings.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        boolean arePrimaryCategoriesChosen = settings.getBoolean("are_primary_categories_chosen", true);

        // The primary-categories flag defaults to true and is passed to the database, which
        // decides how it affects the queries.
        questionRepository = new TheoryDatabase(getActivity(), arePrimaryCategoriesChosen);

        View view = inflater.inflate(AppResourceIds.LayoutRes.fragment_start_personal_trainer, container, false);
        // The ring and the three labels are looked up inside the inset view group, not in the
        // whole inflated layout.
        trainerInset = (ViewGroup) view.findViewById(AppResourceIds.IdRes.personal_trainer_inset);
        ringProgressBar = (ProgressBar) trainerInset.findViewById(AppResourceIds.IdRes.ring_progressbar);
        answeredOnceText = (TextView) trainerInset.findViewById(AppResourceIds.IdRes.answered_once_textview);
        answeredTwiceText = (TextView) trainerInset.findViewById(AppResourceIds.IdRes.answered_twice_textview);
        questionCountText = (TextView) trainerInset.findViewById(AppResourceIds.IdRes.number_of_questions_textview);

        TextView trainerIntroductionText = (TextView) view.findViewById(AppResourceIds.IdRes.personal_trainer_introduction_textview);
        // ScrollingMovementMethod lets the introduction text scroll inside its own bounds instead
        // of growing the view.
        trainerIntroductionText.setMovementMethod(new ScrollingMovementMethod());

        TextView startTextView = (TextView) view.findViewById(AppResourceIds.IdRes.start_textview);
        startTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = PersonalTrainerActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        fullVersionFrame = (FrameLayout) view.findViewById(AppResourceIds.IdRes.full_version_framelayout);

        fullVersionText = (TextView) view.findViewById(AppResourceIds.IdRes.full_version_textview);
        fullVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the tap to the host's onPracticeBlocked; the fragment itself does not
                // change its state here.
                fullVersionListener.onPracticeBlocked();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        float percentageWhenAnsweredOnce = questionRepository.passRateForAttempts(1);
        // Locale.US keeps a dot as the decimal separator, so 73.46 is shown as "73.5%".
        String percentageStringOnce = String.format(Locale.US, "%.1f", percentageWhenAnsweredOnce) + "%";
        answeredOnceText.setText(percentageStringOnce);
        // The int cast truncates, so 73.46 sets the ring to 73. The one-attempt rate drives the
        // secondary progress, and the two-attempt rate below drives the main progress.
        ringProgressBar.setSecondaryProgress((int) percentageWhenAnsweredOnce);

        float percentageWhenAnsweredTwice = questionRepository.passRateForAttempts(2);
        String percentageStringTwice = String.format(Locale.US, "%.1f", percentageWhenAnsweredTwice) + "%";
        answeredTwiceText.setText(percentageStringTwice);
        ringProgressBar.setProgress((int) percentageWhenAnsweredTwice);

        String select = null;
        String[] selectionArgs = null;
        // No selection and no arguments are passed. The result is shown in bold between two line
        // breaks through Html.fromHtml.
        int count = questionRepository.countQuestionsJoined(select, selectionArgs);
        questionCountText.setText(Html.fromHtml("in total " + "<br>" + "<b>" + count + "</b>" + "<br>" + " questions"));

        int allQuestionsNumber = questionRepository.categoryCount();
        int unlockedQuestionsNumber = questionRepository.unlockedCategoryCount();

        // The full version offer is only shown while some categories are still locked
        if (allQuestionsNumber == unlockedQuestionsNumber) {
            fullVersionFrame.setVisibility(View.GONE);
        } else {
            fullVersionFrame.setVisibility(View.VISIBLE);
        }
        // The title is set again on every resume, so it is restored after other screens change it.
        activityHost.setScreenTitle("Personal trainer", false);

        if (analyticsEnabled) {
            // The simple class name is reported as the screen class next to the readable screen
            // name.
            analytics.setCurrentScreen(getActivity(), "Personal Trainer Start", this.getClass().getSimpleName());
        }
        AppHelper.appendLog(getActivity(), "Personal Trainer Start");
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // A context that is not an Activity leaves both listeners null. A host that lacks either
        // interface makes the cast throw ClassCastException.
        if (activity instanceof Activity) {
            activityHost = (StartScreenListener) activity;
            fullVersionListener = (PracticeFragment.PracticeTutorialHost) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activityHost = null;
        fullVersionListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The host's menu must already contain all four ids, because the result of findItem is
        // used without a check.
        menu.findItem(AppResourceIds.IdRes.info_item).setVisible(false);
        menu.findItem(AppResourceIds.IdRes.action_search).setVisible(false);
        menu.findItem(AppResourceIds.IdRes.learning_curve_menu_item).setVisible(true);
        menu.findItem(AppResourceIds.IdRes.case_studies_info_item).setVisible(false);

        // The toolbar is disabled each time the menu is prepared, so the state holds while this
        // screen is shown.
        activityHost.setToolbarEnabled(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the learning curve item is handled here, but super is still called and its result
        // is returned for every item.
        if (item.getItemId() == AppResourceIds.IdRes.learning_curve_menu_item) {
            Intent intent = new Intent(getActivity(), LearningCurveActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
