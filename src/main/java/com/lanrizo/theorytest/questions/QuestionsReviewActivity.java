/*
 * Shows a swipeable, read-only review of questions loaded from the database, one fragment per
 * question, each with the mark and clicked answer ids handed in through the intent. The static
 * createIntent overloads pack the query clauses, result maps, start page, analytics screen name
 * and the optional tutorial flag or case studies, and onCreate unpacks them in that same order of
 * keys. The questions list is shared state: pager positions index into it, the adapter builds
 * fragments from it, and the flag, progress and navigation controls all read the current pager
 * position against it. An optional tutorial overlay returns RESULT_OK or RESULT_CANCELED to the
 * caller, and onPause adds the time spent on screen to a stored total.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialCallback;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialListener;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.case_studies.CaseStudy;
import com.lanrizo.theorytest.case_studies.CaseStudyQuestion;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Activity to review questions (with answers and explanations) using marks and clickedIds
// passed in the intent
public class QuestionsReviewActivity extends AppCompatActivity {
    private List<Question> questions;
    /**
     * Keyed by question id, not by pager position; the adapter looks each page's mark up by the id
     * of the question at that position.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Also keyed by question id; a question may be absent, and its page then gets a null list.
     */
    private HashMap<Long, List<Long>> clickedIds;
    private ArrayList<CaseStudy> selectedCaseStudies;
    private CustomViewPager viewPager;
    private QuestionPagerAdapter pagerAdapter;
    private TextView questionNumberText;
    private ProgressBar progressBar;
    private ImageButton flagButton;
    private TheoryDatabase questionsRepository;
    private SharedPreferences settings;
    private long resumeTime;
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;
    private boolean tutorialShown;      // this helps to run tutorial overlay only first time
    /**
     * Saved in onSaveInstanceState so a recreated activity does not offer the tutorial again once
     * it was skipped or finished.
     */
    private boolean tutorialSkippedOrCompleted;

    private boolean hasCaseStudies = false;

    /**
     * Base overload that every other overload calls first, so all intents carry the same six
     * extras; the two maps go in as Serializable and are cast back in onCreate.
     */
    public static Intent createIntent(Context context, String whereClause, String orderByClause,
                                      HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedIds,
                                      int viewpagerStartPosition, String firebaseStr) {
        Intent intent = new Intent(context, QuestionsReviewActivity.class);
        intent.putExtra("questions_where_clause", whereClause);
        intent.putExtra("questions_order_by_clause", orderByClause);
        intent.putExtra("questions_marks", marks);
        intent.putExtra("questions_clicked_ids", clickedIds);
        intent.putExtra("view_pager_start_position", viewpagerStartPosition);
        intent.putExtra("firebase_review_string", firebaseStr);
        return intent;
    }

    /**
     * Adds only the tutorial_mode flag, which onCreate reads with a default of false when it is
     * absent.
     */
    public static Intent createIntent(Context context, String whereClause, String orderByClause,
                                      HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedIds,
                                      int viewpagerStartPosition, boolean tutorialMode, String firebaseStr) {
        Intent intent = createIntent(context, whereClause, orderByClause, marks, clickedIds, viewpagerStartPosition, firebaseStr);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    /**
     * Adds the case studies as a parcelable list; onCreate treats a null or empty list as no case
     * studies.
     */
    public static Intent createIntent(Context context, String whereClause, String orderByClause,
                                      HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedIds,
                                      int viewpagerStartPosition, ArrayList<CaseStudy> caseStudies,
                                      String firebaseStr) {
        Intent intent = createIntent(context, whereClause, orderByClause, marks, clickedIds,
                viewpagerStartPosition, firebaseStr);
        intent.putParcelableArrayListExtra("selected_case_studies", caseStudies);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so the inflated layout and the theme colour
        // lookups below use it.
        if (AppHelper.isNightModeOn(this)) {
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        } else {
            setTheme(AppHelper.getSelectedThemeResId(this));
        }
        setContentView(AppResourceIds.LayoutRes.activity_questions_review);

        settings = getSharedPreferences("app_settings", MODE_PRIVATE);
        analyticsEnabled = settings.getBoolean("analytics_enabled_current_value", true);
        // The analytics instance is created only when enabled, so it stays null otherwise and
        // onResume checks the same flag before using it.
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        boolean isPrimaryCategories = settings.getBoolean("are_primary_categories_chosen", true);
        questionsRepository = new TheoryDatabase(this, isPrimaryCategories);

        Bundle extras = getIntent().getExtras();
        String whereClause = extras.getString("questions_where_clause");
        String orderByClause = extras.getString("questions_order_by_clause");
        // The order clause fixes page order: the item at index i of this list is the page shown at
        // pager position i.
        questions = questionsRepository.listQuestions(whereClause, null, orderByClause, null);

        selectedCaseStudies = extras.getParcelableArrayList("selected_case_studies");
        if (selectedCaseStudies != null && !selectedCaseStudies.isEmpty()) {
            hasCaseStudies = true;
        }
        // Builds a lookup from each case study question's id to the case study that owns it, then
        // matches every loaded question by its accepted id; when case studies are passed, each
        // loaded question is expected to belong to one of them.
        if (hasCaseStudies) {
            HashMap<String, CaseStudy> caseStudiesMap = new HashMap<>();
            for (CaseStudy caseStudy : selectedCaseStudies) {
                for (CaseStudyQuestion csQuestion : caseStudy.getQuestions()) {
                    caseStudiesMap.put(csQuestion.getId(), caseStudy);
                }
            }
            // attach case study data to each question
            for (Question question : questions) {
                CaseStudy caseStudy = caseStudiesMap.get(question.getAcceptedId());
                question.setCaseStudyDetails(caseStudy.findQuestion(question.getAcceptedId()).getText());
            }
        }

        // Unchecked casts of the maps put in by createIntent; they have to be read before the
        // adapter is attached, because getItem reads them for each page it builds.
        marks = (HashMap<Long, Integer>) extras.getSerializable("questions_marks");
        clickedIds = (HashMap<Long, List<Long>>) extras.getSerializable("questions_clicked_ids");

        viewPager = findViewById(AppResourceIds.IdRes.questions_viewpager);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        int viewPagerStartPosition = extras.getInt("view_pager_start_position");
        // The position is zero-based and should lie within the question count; the same value is
        // reused below for the counter and the flag colour, since those views are set up after
        // this call.
        viewPager.setCurrentItem(viewPagerStartPosition);

        // set onClickListener for back button
        Button backButton = findViewById(AppResourceIds.IdRes.exit_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass back handling directly, which closes the review and leaves
                // the result as it is.
                QuestionsReviewActivity.super.onBackPressed();
            }
        });

        questionNumberText = findViewById(AppResourceIds.IdRes.question_number_textview);
        progressBar = findViewById(AppResourceIds.IdRes.questions_count_progressbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);
        }

        // With 20 questions and start position 4, this shows question 5 and sets the bar to 5 *
        // 100 / 20 = 25.
        updateProgress(viewPagerStartPosition + 1); // viewPagerStartPosition is set based on 0, but here numbers start with 1

        // adjust next and previous question buttons color
        Button previousQuestionButton = findViewById(AppResourceIds.IdRes.previous_question_button);
        // Compound drawables come back as an array of four with nulls for unset sides, hence the
        // null check before tinting.
        for (Drawable drawable : previousQuestionButton.getCompoundDrawables()) {
            if (drawable != null)
                drawable.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
        }
        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.previousPage();
            }
        });

        final Button nextQuestionButton = findViewById(AppResourceIds.IdRes.next_question_button);
        for (Drawable drawable : nextQuestionButton.getCompoundDrawables()) {
            if (drawable!= null)
                drawable.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
        }
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the next button checks the end: with 20 questions at position 19, 19 + 1 <
                // 20 is false, so a toast is shown and the page stays.
                if (viewPager.getCurrentItem() + 1 < questions.size())
                    viewPager.nextPage();
                else {
                    Toast.makeText(QuestionsReviewActivity.this, "No more questions", Toast.LENGTH_SHORT).show();
                }
            }
        });

        flagButton = findViewById(AppResourceIds.IdRes.flag_button);
        updateFlagIcon(viewPagerStartPosition);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the flag of the page now showing; the database write, the in-memory
                // question and the fragment label are kept in step in this order.
                int viewpoagerPosition = viewPager.getCurrentItem();
                Question currentQuestion = questions.get(viewpoagerPosition);
                long questionId = currentQuestion.getId();
                boolean setFlagTo = ! currentQuestion.isFlagged();
                // update flag icon for actual question object
                questionsRepository.setFlagNow(questionId, setFlagTo, true);
                // The in-memory flag must be updated before updateFlagIcon, because that method
                // reads the question object rather than the database.
                currentQuestion.setFlagged(setFlagTo);
                // change icon color
                updateFlagIcon(viewpoagerPosition);
                // update flag icon for respective question fragment
                setQuestionFlagged(setFlagTo);
            }
        });

        Button markButton = findViewById(AppResourceIds.IdRes.question_mark_button);
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewPagerPosition = viewPager.getCurrentItem();
                // The fragment comes from the adapter's position map and can be null if that page
                // is not alive, in which case the tap does nothing.
                QuestionReviewFragment fragment = (QuestionReviewFragment) pagerAdapter.getFragmentAt(viewPagerPosition);
                if (fragment != null)
                    fragment.highlightExplanation();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter, progress bar and flag tint in step with whatever page a swipe
                // or a button lands on.
                updateProgress(position + 1);   // position starts with 0
                updateFlagIcon(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (savedInstanceState != null) {
            tutorialSkippedOrCompleted = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
        }

        // Everything after this point is tutorial setup only, so returning skips the overlay once
        // it was skipped or completed before a recreation.
        if (tutorialSkippedOrCompleted)
            return;

        if (getIntent().getBooleanExtra("tutorial_mode", false)) {
            // init tutorial overlay for navigating back to test results
            nextQuestionButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Layout changes can fire many times; this guard builds the overlay on the
                    // first pass only, for the life of this activity instance.
                    if (tutorialShown)
                        return;
                    tutorialShown = true;
                    // find cardView for current question in the pager
                    int currentItem = viewPager.getCurrentItem();
                    // Reads the current page's fragment and its view, so that page is expected to
                    // be instantiated by the time the button is laid out.
                    Fragment frag = pagerAdapter.getFragmentAt(currentItem);
                    CardView targetCard = frag.getView().findViewById(AppResourceIds.IdRes.question_cardview);
                    // Posting to the card queues the overlay behind the card's own pending layout
                    // pass, though the overlay highlights the top panel rather than the card.
                    targetCard.post(new Runnable() {
                        @Override
                        public void run() {
                            // set all parts of tutorial overlay
                            final RelativeLayout topPanel = findViewById(AppResourceIds.IdRes.top_panel);
                            new TutorialOverlay.TutorialOverlayBuilder(QuestionsReviewActivity.this)
                                    .setTarget(topPanel)
                                    .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_bottom, new TutorialListener() {
                                        @Override
                                        public void onBind(final TutorialOverlay tutorialOverlay, View layout) {
                                            TextView title = layout.findViewById(AppResourceIds.IdRes.fscv_title);
                                            title.setText("It's easy to review your answers! Let's go back to the Test Results now");

                                            Button skipButton = layout.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // CANCELED tells the caller the tutorial was
                                                    // skipped; the dismiss listener is cleared first so
                                                    // dismissing does not also reach onComplete, which
                                                    // would set RESULT_OK and finish.
                                                    setResult(RESULT_CANCELED);
                                                    // remove dismiss listener to stop propagation of onComplete call
                                                    tutorialOverlay.setDismissListener(null);
                                                    tutorialOverlay.dismiss();
                                                    tutorialSkippedOrCompleted = true;
                                                }
                                            });
                                        }
                                    })
                                    .setCallback(new TutorialCallback() {
                                        @Override
                                        public void onComplete(String tag) {
                                            // Reports a finished tutorial to the caller and closes
                                            // the review, returning to the screen that started it.
                                            setResult(RESULT_OK);
                                            finish();
                                        }

                                        @Override
                                        public void onSkipped(String tag) {
                                        }
                                    })
                                    .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                    .dimBackground()
                                    .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                    .build()
                                    .show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Takes a one-based number. The bar value is a whole percent truncated toward zero: item 1 of
     * 3 gives (int) 33.33 = 33, item 3 of 3 gives 100.
     */
    private void updateProgress(int currentItem) {
        int size = pagerAdapter.getCount();
        String questionNumber = String.format(getString(AppResourceIds.StringRes.question_number), currentItem, size);
        questionNumberText.setText(questionNumber);

        progressBar.setProgress((int) (currentItem * 100f / size));
    }

    /**
     * Uses the flag colour for flagged questions and the ordinary nav bar tint otherwise, read
     * from the question at the given zero-based position.
     */
    private void updateFlagIcon(int position) {
        if (questions.get(position).isFlagged()) {
            flagButton.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor));
        }
    }

    /**
     * Shows or hides the flagged label on the current page's fragment, if that fragment is alive;
     * other pages read the question's flag when they are built again.
     */
    private void setQuestionFlagged(boolean set) {
        int viewpagerPosition = viewPager.getCurrentItem();
        QuestionReviewFragment reviewFragment = (QuestionReviewFragment) pagerAdapter.getFragmentAt(viewpagerPosition);
        if (reviewFragment != null) {
            reviewFragment.setLabelVisible(set);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Elapsed time is turned into whole seconds and added to the stored total.
        long timePassed = (System.currentTimeMillis() - resumeTime) / 1000;
        // Whole seconds are lost at each pause: a visit of 2.9 seconds adds 2 to the stored total.
        long oldOverallTimeInSeconds = settings.getLong("overall_time_in_app", 0);
        long newOverallTimeInSeconds = oldOverallTimeInSeconds + timePassed; // adding time spent viewing questions
        // save overall time spent on the app in seconds
        settings.edit().putLong("overall_time_in_app", newOverallTimeInSeconds).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of the interval that onPause measures; onResume always runs before onPause, so the
        // value is set by then.
        resumeTime = System.currentTimeMillis();
        // send Firebase event
        String screenName = getIntent().getStringExtra("firebase_review_string");
        if (analyticsEnabled) {
            analytics.setCurrentScreen(QuestionsReviewActivity.this, screenName, getClass().getSimpleName());
        }

        // The screen name is logged locally even when analytics is off.
        AppHelper.appendLog(this, screenName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkippedOrCompleted);
    }

    /**
     * Builds pages on demand and keeps a position-to-fragment map of the pages currently alive, so
     * the activity's buttons can reach the visible fragment.
     */
    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds only live pages: entries are added when a page is instantiated and removed when
         * the state adapter destroys it, so positions away from the current one give null.
         */
        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Question question = questions.get(position);
            // Clicked ids may be null for a question missing from the map, and the fragment takes
            // that as no answer clicked; the mark is unboxed, so each question must have one.
            Integer mark = marks.get(question.getId());
            List<Long> clicked = clickedIds.get(question.getId());

            // Each page is built only from the question and its two looked-up values, so a
            // recreated page shows the same data as before.
            return QuestionReviewFragment.newInstance(question, mark, clicked);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also reached for pages the pager restores from saved state without calling getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry here keeps getFragmentAt from handing out a fragment the pager
            // has already let go.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Page count follows the loaded list, so updateProgress and the next button use the
            // same bound.
            return questions.size();
        }
    }
}
