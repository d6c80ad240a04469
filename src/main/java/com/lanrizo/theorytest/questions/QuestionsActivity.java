/*
 * Runs a practice test. It loads questions from the database, shows each one as a QuestionFragment
 * page in a pager, and collects marks, selected answer ids and correct-attempt values through the
 * fragment callbacks. onCreate either queries a fresh set from the intent extras or reloads the
 * same rows from the saved IN and CASE clauses, so the shared maps and the question order survive
 * recreation. The navigation buttons, the flag button and the page listener keep the counter, the
 * progress bar and the flag tint in step with the current page. saveResults writes attempt values
 * and a test log, and showResults hands the answered questions to ResultsActivity; in tutorial
 * mode a chain of overlays guides the user through answering, flagging and moving on.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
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
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.startscreen.settings.SettingsResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class for displaying questions of a practice test.
 */
public class QuestionsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, QuestionFragment.AnswerListener, SettingsResultCallback {
    // data
    private HashMap<Long, Integer> marks;
    /**
     * Maps a question id to the ids of the answers now selected for it. onAnswersChanged replaces
     * the whole list on each report, and the map is saved in the bundle and passed to the results
     * screen.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Filled once, on a fresh start, with the value 0 for each question whose attempt count was
     * zero. On recreation it is restored from the bundle, and it is passed unchanged to the
     * results screen.
     */
    private HashMap<Long, Integer> shownFirstTime; // questions without previous attempts
    /**
     * Maps a question id to the last value reported through onAnswerRecorded, so a later report
     * overwrites an earlier one. saveResults writes every entry back with setCorrectAttemptsById;
     * it stays empty until a fragment reports.
     */
    private HashMap<Long, Integer> lastCorrectAttempts;

    /**
     * Questions in display order: pager position i always shows questions.get(i).
     * buildOrderByClause keeps this order when the list is reloaded after recreation.
     */
    private List<Question> questions;
    /**
     * Opened with the primary-category preference. It is used to load questions, persist flag
     * changes, write attempt values and insert the test and answer logs.
     */
    private TheoryDatabase questionsRepository;
    /**
     * Creates the question pages and keeps references to the live ones, so button handlers can
     * reach the current page's fragment by position.
     */
    private QuestionsPagerAdapter pagerAdapter;
    /**
     * The "app_settings" preferences, read for the test options and voice settings and written for
     * launch counts and time totals.
     */
    private SharedPreferences prefs;

    // UI
    private CustomViewPager viewPager;
    /**
     * Shows the text that updateProgress builds from the question_number format string, using the
     * 1-based page number and the question count.
     */
    private TextView questionNumberView;
    /**
     * Holds a 0 to 100 percentage of how far through the test the current page is, set only by
     * updateProgress.
     */
    private ProgressBar progressBar;
    /**
     * Tinted by updateFlagButton with the flag colour or the normal nav colour, depending on the
     * current question's flag state.
     */
    private ImageButton flagButton;
    // tutorial
    private boolean tutorialMode;
    /**
     * Guards the layout listener. Layout changes fire on every layout pass, and without this flag
     * the tutorial would start again each time.
     */
    private boolean tutorialStarted;
    /**
     * Set true by every tutorial skip button and saved in the bundle, so a recreated activity
     * returns before setting up the tutorial again.
     */
    private boolean tutorialSkippedOrCompleted;

    // time calculation
    private long startTime;
    // settings
    private boolean showResultsInstantly;
    // settings: voice over
    private boolean voiceOverEnabled;
    /**
     * Created only when voice over is enabled, so it is null otherwise. onDestroy stops and shuts
     * it down when present.
     */
    private TextToSpeech tts;
    /**
     * Becomes true only after onInit succeeds and the chosen locale is supported. Until then,
     * speak ignores every request.
     */
    private boolean ttsReady = false;
    // analytics
    private boolean analyticsEnabled;
    /**
     * Stays null when analytics are disabled. It is only touched behind the analyticsEnabled check
     * in onResume.
     */
    private FirebaseAnalytics analytics;

    /**
     * Constructs an Intent for starting this Activity
     *
     * @param context         context
     * @param chosenCatIds    chosen categories
     * @param chosenTypeOfQuestions  chosen questions' type
     * @param chosenLimitValue chosen limit
     * @param tutorialModeIn       whether the test is opened in tutorial mode
     * @return Intent that can be used for starting this Activity
     */
    public static Intent newIntent(Context context, long[] chosenCatIds, int chosenTypeOfQuestions,
                                   int chosenLimitValue, boolean tutorialModeIn) {
        // The extra keys written here must match the ones onCreate reads back from getIntent().
        Intent intent = new Intent(context, QuestionsActivity.class);
        intent.putExtra("selected_group_headers", chosenCatIds);
        intent.putExtra("type_of_questions", chosenTypeOfQuestions);
        intent.putExtra("limit_value", chosenLimitValue);
        intent.putExtra("tutorial_mode", tutorialModeIn);

        return intent;
    }

    /**
     * Generates WHERE clause for listing questions from db, made using ids of used questions
     *
     * @param questionsIn List of questions for which WHERE clause will work
     * @return WHERE clause
     */
    public static String buildWhereClause(List<Question> questionsIn) {
        // Builds "_id IN (", then each id followed by a comma, then swaps the final comma for ")".
        // For example, ids 5, 9 and 2 give "_id IN (5,9,2)". Callers pass a non-empty list;
        // showResults adds the first question when nothing was answered so that this holds.
        StringBuilder sb = new StringBuilder();
        sb.append("_id");
        sb.append(" IN (");
        for (int i = 0; i < questionsIn.size(); i++) {
            sb.append(questionsIn.get(i).getId());
            sb.append(',');
        }
        // Overwrites the last character, which is the trailing comma after the final id, with the
        // closing bracket.
        sb.replace(sb.length() - 1, sb.length(), ")");
        return sb.toString();
    }

    /**
     * Generates ORDER BY clause for listing questions from db, made using ids of used questions
     *
     * @param questionsIn List of questions for which ORDER BY clause will work
     * @return ORDER BY clause
     */
    public static String buildOrderByClause(List<Question> questionsIn) {
        // Maps each id to its list index inside a CASE expression, so rows come back in the same
        // order as the list. For example, ids 5, 9 and 2 give "CASE _id WHEN 5 THEN 0 WHEN 9 THEN
        // 1 WHEN 2 THEN 2 END ASC".
        StringBuilder sb = new StringBuilder();

        sb.append("CASE _id");
        for (int i = 0; i < questionsIn.size(); i++) {
            Question q = questionsIn.get(i);
            sb.append(" WHEN ");
            sb.append(q.getId());
            sb.append(" THEN ");
            sb.append(i);
        }
        sb.append(" END ASC");
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every preference in this activity is read from and written to this single "app_settings"
        // file.
        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        // analytics enabler
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        // The analytics instance is obtained only when enabled, which is why onResume checks the
        // same flag before using it.
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        boolean primaryChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        // The stored category choice is given to the database helper at construction, before any
        // question query runs.
        questionsRepository = new TheoryDatabase(this, primaryChosen);

        // Tutorial mode comes from newIntent. It changes launch counting, back-button handling and
        // whether the overlay tutorial is set up.
        tutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);

        // Written on every creation, including recreation after a configuration change.
        prefs.edit().putBoolean("test_was_opened", true).apply();

        // The launch count rises only on a fresh, non-tutorial start, so rotations and tutorial
        // runs don't inflate it. The same edit resets "promote_dialogs_shown" to false.
        if (savedInstanceState == null && !tutorialMode) {
            int count = prefs.getInt("test_launches_count", 0);
            count++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("test_launches_count", count);
            editor.putBoolean("promote_dialogs_shown", false);
            editor.apply();
        }

        // Read before the adapter is built, because every fragment is created with this value and
        // the navigation handlers branch on it.
        showResultsInstantly = prefs.getBoolean("show_results_instantly", true);

        // data retrieving
        if (savedInstanceState == null) {
            // Fresh start: the category ids, question type and limit come from the extras that
            // newIntent put in.
            long[] selectedHeaders = getIntent().getExtras().getLongArray("selected_group_headers");
            int typeOfQuestions = getIntent().getExtras().getInt("type_of_questions");
            int limitValue = getIntent().getExtras().getInt("limit_value");

            // The database query picks the test's question set and its order from the chosen
            // categories, type and limit.
            questions = questionsRepository.retrieveQuestionsForCategories(selectedHeaders, typeOfQuestions, limitValue);

            // Every question starts with mark 0, meaning unanswered. saveResults and showResults
            // treat any nonzero mark as answered and a positive one as correct, and saveResults
            // needs an entry for every question.
            marks = new HashMap<>();

            for (Question q : questions) {
                marks.put(q.getId(), 0);
            }

            clickedIds = new HashMap<>();
            shownFirstTime = new HashMap<>();
            // Records which questions had never been attempted before this test, judged by their
            // attempt count at load time.
            for (Question q : questions) {
                if (q.getStreak() == 0) {
                    shownFirstTime.put(q.getId(), 0);
                }
            }
            // Starts empty; entries arrive only through onAnswerRecorded as answers are recorded.
            lastCorrectAttempts = new HashMap<>();
        } else {
            // Recreation: reloads the same rows by id and in the saved order, not through a fresh
            // query that could pick a different set. The maps come back from the bundle under the
            // keys onSaveInstanceState used.
            String whereClause = savedInstanceState.getString("questions_where_clause");
            String orderByClause = savedInstanceState.getString("questions_order_by_clause");
            questions = questionsRepository.listQuestions(whereClause, null, orderByClause, null);
            // These unchecked casts rely on onSaveInstanceState having stored HashMaps of these
            // exact types under the same keys.
            marks = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_marks");
            clickedIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable("questions_clicked_ids");
            shownFirstTime = ((HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_shown_first_time"));
            lastCorrectAttempts = (HashMap<Long, Integer>) savedInstanceState.getSerializable("new_last_correct_attemtps");
        }

        // The theme is chosen before setContentView so that it applies to the inflated layout.
        // With no questions, the activity returns result code 108 and finishes.
        if (questions.size() > 0) {
            if (AppHelper.isNightModeOn(this)) {
                setTheme(AppResourceIds.StyleRes.DarkTheme);
            } else {
                setTheme(AppHelper.getSelectedThemeResId(this));
            }
            setContentView(AppResourceIds.LayoutRes.activity_questions);
        } else {
            // The caller receives result code 108 when no questions matched the chosen options.
            setResult(108);
            finish();
        }

        // The layout is set on both branches, so the view lookups below find their views even
        // while the activity is finishing.
        setContentView(AppResourceIds.LayoutRes.activity_questions);

        // Instantiate a ViewPager and a PagerAdapter.
        viewPager = (CustomViewPager) findViewById(AppResourceIds.IdRes.questions_viewpager);
        // The adapter reads the questions field when asked, so questions must be loaded before
        // this point.
        pagerAdapter = new QuestionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        questionNumberView = (TextView) findViewById(AppResourceIds.IdRes.question_number_textview);
        progressBar = (ProgressBar) findViewById(AppResourceIds.IdRes.questions_count_progressbar);

        // API 21 and above can tint the progress through a tint list. Older versions apply a
        // colour filter to the progress drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor);
            ColorStateList cs = ColorStateList.valueOf(color);
            progressBar.setProgressTintList(cs);
        } else {
            Drawable progressDrawable = progressBar.getProgressDrawable();
            int color = AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor);
            progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Page 1 is current at creation, and onPageSelected fires only on later changes, so the
        // counter and bar are set here.
        if (!questions.isEmpty()) {
            updateProgress(1);
        }

        // Exit goes through onBackPressed. Outside a running tutorial this shows the exit dialog, which
        // saves results before leaving.
        Button exitButton = (Button) findViewById(AppResourceIds.IdRes.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionsActivity.this.onBackPressed();
            }
        });
        // Opens the confirmation dialog; only its positive button saves and shows the results.
        Button resultsButton = (Button) findViewById(AppResourceIds.IdRes.results_button);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createResultsDialog().show();
            }
        });
        final Button previousQuestionButton = (Button) findViewById(AppResourceIds.IdRes.previous_question_button);
        // getCompoundDrawables returns null for sides without a drawable, so only the drawables
        // that exist are tinted.
        for (Drawable drawable : previousQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // revealCurrentAnswer must run before the page changes. Afterwards getCurrentItem
                // would point at the new page and the wrong fragment would be told to cancel its
                // pending submit.
                if (!showResultsInstantly) {
                    revealCurrentAnswer();
                }
                viewPager.previousPage();
            }
        });
        final Button nextQuestionButton = (Button) findViewById(AppResourceIds.IdRes.next_question_button);
        for (Drawable drawable : nextQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the button opens the results dialog instead of paging. For
                // example, with 10 questions the last index is 9, and 9 + 1 = 10 is not less than
                // 10.
                int currentPage = viewPager.getCurrentItem();

                if (currentPage + 1 < questions.size()) {
                    if (!showResultsInstantly) {
                        revealCurrentAnswer();
                    }
                    viewPager.nextPage();
                } else {
                    // last question reached
                    createResultsDialog().show();
                }
            }
        });
        flagButton = (ImageButton) findViewById(AppResourceIds.IdRes.flag_button);
        if (!questions.isEmpty()) {
            // Sets the flag tint for the first page. Later pages are handled by onPageSelected.
            updateFlagButton(0);
        }
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag for the current question. It persists the change through
                // setFlagNow, then updates the in-memory Question, so updateFlagButton and the
                // fragment label show the new state.
                int currentNumber = viewPager.getCurrentItem();
                Question q = questions.get(currentNumber);

                long questionId = q.getId();
                boolean flag = !q.isFlagged();
                questionsRepository.setFlagNow(questionId, flag, true);

                q.setFlagged(flag);

                updateFlagButton(currentNumber);
                setCurrentFragmentFlagged(flag);
            }
        });
        final Button questionMarkButton = (Button) findViewById(AppResourceIds.IdRes.question_mark_button);
        questionMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment can be null when the page isn't live in the adapter's map, so the
                // explanation is shown only when it is found.
                int currentQuestionIndex = viewPager.getCurrentItem();
                QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentQuestionIndex);
                if (fragment != null) {
                    fragment.showExplanation();
                }
            }
        });

        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // nothing
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // position is 0-based while the counter is 1-based, so the first page
                        // shows 1.
                        updateProgress(position + 1);

                        // The previous button is disabled only on the first page. Going past the
                        // last page is handled in the next button's own handler.
                        if (position == 0) {
                            previousQuestionButton.setEnabled(false);
                        } else {
                            previousQuestionButton.setEnabled(true);
                        }

                        updateFlagButton(position);

                        // The voice over reads each newly selected page. speak stays silent until
                        // onInit has made the engine ready.
                        if (voiceOverEnabled) {
                            speakQuestion(position);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // When the user starts swiping, the same reveal as the buttons runs, while
                        // getCurrentItem still refers to the page being left.
                        if (state == ViewPager.SCROLL_STATE_DRAGGING && !showResultsInstantly) {
                            revealCurrentAnswer();
                        }
                    }
                }
        );

        // Read after the page listener is registered; that is fine because the listener reads the
        // field only when a page is selected later.
        voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            // Setup finishes asynchronously, and the engine reports back through onInit on this
            // activity.
            tts = new TextToSpeech(this, this);
        }

        // On a fresh start the field keeps its default of false, so a fresh tutorial-mode launch
        // always runs the tutorial.
        if (savedInstanceState != null) {
            tutorialSkippedOrCompleted = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
        }
        // The normal test is fully set up at this point, so returning here skips only the
        // tutorial.
        if (tutorialSkippedOrCompleted) {
            return;
        }

        // start the tutorial when in tutorial mode
        if (tutorialMode) {
            // The tutorial waits for a layout of the next button because the overlays need
            // measured views and on-screen positions. The listener stays attached and fires on
            // later layouts too, which tutorialStarted ignores.
            nextQuestionButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (tutorialStarted) {
                        return;
                    }
                    tutorialStarted = true;

                    // Shows the view that swallows taps; it stays up until a skip button or the
                    // final results step hides it.
                    showClickBlocker();

                    // Handler on the main thread, used to space the tutorial steps with 700 ms
                    // delays after each simulated click.
                    final Handler mainHandler = new Handler(getMainLooper());

                    int questionIndex = viewPager.getCurrentItem();
                    // Relies on the current page's fragment and its view already existing by the
                    // first layout of the next button.
                    final QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(questionIndex);
                    final CardView mainPanel = (CardView) fragment.getView().findViewById(AppResourceIds.IdRes.question_cardview);

                    // Posting to the card defers building the first overlay until the card's own
                    // pending work has run, so it targets the card's final bounds.
                    mainPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            // Step one highlights the question card. Completing it leads to the
                            // answer step through the callback below.
                            final TutorialOverlay.TutorialOverlayBuilder cardOverlayBuilder = new TutorialOverlay.TutorialOverlayBuilder(QuestionsActivity.this);
                            cardOverlayBuilder.setTarget(mainPanel)
                                    .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_bottom,
                                            new TutorialListener() {
                                                @Override
                                                public void onBind(final TutorialOverlay overlay, View view) {
                                                    ((TextView) view.findViewById(AppResourceIds.IdRes.fscv_title)).setText("We'll answer this question together");
                                                    // Skipping hides the blocker and clears the
                                                    // overlay's dismiss listener before dismissing it.
                                                    // It also marks the tutorial as done so it won't
                                                    // restart after recreation.
                                                    Button skipButton = (Button) view.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            hideClickBlocker();
                                                            overlay.setDismissListener(null);
                                                            tutorialSkippedOrCompleted = true;
                                                            overlay.dismiss();
                                                        }
                                                    });
                                                }
                                            }).dimBackground().setShape(TutorialShape.ROUNDED_RECTANGLE)
                                    .setCallback(new TutorialCallback() {
                                        @Override
                                        public void onComplete(String tag) {
                                            // scrollToCorrectAnswer brings the correct answer
                                            // into view first and then runs this step.
                                            fragment.scrollToCorrectAnswer(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The returned view is used both as the overlay
                                                    // target and as the view whose click is simulated.
                                                    final View correctAnswerView = fragment.getCorrectAnswerView();
                                                    final TutorialOverlay.TutorialOverlayBuilder answerOverlayBuilder = new TutorialOverlay.TutorialOverlayBuilder(QuestionsActivity.this);
                                                    // A tap doesn't close this overlay, so
                                                    // taps reach the touch listener set below, which
                                                    // decides whether the answer was hit.
                                                    final TutorialOverlay answerTutorialOverlay = answerOverlayBuilder.setTarget(correctAnswerView)
                                                            .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_bottom,
                                                                    new TutorialListener() {
                                                                        @Override
                                                                        public void onBind(final TutorialOverlay overlay, View view) {
                                                                            ((TextView) view.findViewById(AppResourceIds.IdRes.fscv_title)).setText("Tap this answer to select it");
                                                                            Button skipButton = (Button) view.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    hideClickBlocker();
                                                                                    overlay.setDismissListener(null);
                                                                                    tutorialSkippedOrCompleted = true;
                                                                                    overlay.dismiss();
                                                                                }
                                                                            });
                                                                        }
                                                                    })
                                                            .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                                            .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                                            .closeOnTouch(false)
                                                            .build();
                                                    // The answer's screen bounds are captured once, when
                                                    // this step is built. For example, a view at (40,
                                                    // 600) that is 300 by 80 gives right 340 and bottom
                                                    // 680.
                                                    int[] answerViewLocation = new int[2];
                                                    correctAnswerView.getLocationOnScreen(answerViewLocation);

                                                    final int correctAnswerViewLeft = answerViewLocation[0];
                                                    final int correctAnswerViewTop = answerViewLocation[1];
                                                    final int correctAnswerViewRight = correctAnswerViewLeft + correctAnswerView.getWidth();
                                                    final int correctAnswerViewBottom = correctAnswerViewTop + correctAnswerView.getHeight();
                                                    // Every touch on the overlay is consumed. Only an
                                                    // ACTION_UP inside the captured bounds moves the
                                                    // tutorial on.
                                                    answerTutorialOverlay.setOnTouchListener(new View.OnTouchListener() {
                                                        @Override
                                                        public boolean onTouch(View v, MotionEvent event) {
                                                            // a tap inside the answer's bounds selects the answer
                                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                // Raw coordinates are in screen space, matching the
                                                                // values from getLocationOnScreen.
                                                                float tapX = event.getRawX();
                                                                float tapY = event.getRawY();

                                                                // The hit test is inclusive on all four edges, so a
                                                                // tap exactly on a border counts.
                                                                if (tapX >= correctAnswerViewLeft && tapX <= correctAnswerViewRight
                                                                        && tapY <= correctAnswerViewBottom && tapY >= correctAnswerViewTop) {
                                                                    // The overlay is dismissed first; performClick then
                                                                    // runs the answer's real click handling, as if the
                                                                    // user had tapped it.
                                                                    answerTutorialOverlay.dismiss();
                                                                    correctAnswerView.performClick();

                                                                    // After 700 ms the flag step starts, giving the
                                                                    // answer click time to take effect on screen.
                                                                    mainHandler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            final TutorialOverlay.TutorialOverlayBuilder flagOverlayBuilder = new TutorialOverlay.TutorialOverlayBuilder(QuestionsActivity.this);
                                                                            // Step three targets the flag button with a circular
                                                                            // highlight and, like the answer step, does not
                                                                            // close on a tap.
                                                                            final TutorialOverlay flagTutorialOverlay = flagOverlayBuilder.setTarget(flagButton)
                                                                                    .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_top,
                                                                                            new TutorialListener() {
                                                                                                @Override
                                                                                                public void onBind(final TutorialOverlay overlay, View view) {
                                                                                                    ((TextView) view.findViewById(AppResourceIds.IdRes.fscv_title)).setText("Well done! Tap this button to flag the question. This will store it in a separate category (more on this in just a bit)");
                                                                                                    Button skipButton = (Button) view.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                                                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(View v) {
                                                                                                            hideClickBlocker();
                                                                                                            overlay.setDismissListener(null);
                                                                                                            tutorialSkippedOrCompleted = true;
                                                                                                            overlay.dismiss();
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            })
                                                                                    .setShape(TutorialShape.CIRCLE)
                                                                                    .closeOnTouch(false)
                                                                                    .build();
                                                                            // screen bounds of the flag button, used to detect a tap on it
                                                                            int[] flagLocation = new int[2];
                                                                            // The flag button's screen bounds, captured the same
                                                                            // way as the answer's and tested inclusively on
                                                                            // ACTION_UP.
                                                                            flagButton.getLocationOnScreen(flagLocation);
                                                                            final int flagLeft = flagLocation[0];
                                                                            final int flagTop = flagLocation[1];
                                                                            final int flagRight = flagLeft + flagButton.getWidth();
                                                                            final int flagBottom = flagTop + flagButton.getHeight();

                                                                            flagTutorialOverlay.setOnTouchListener(new View.OnTouchListener() {
                                                                                @Override
                                                                                public boolean onTouch(View v, MotionEvent event) {
                                                                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                        float flagTapX = event.getRawX();
                                                                                        float flagTapY = event.getRawY();

                                                                                        if (flagTapX >= flagLeft && flagTapX <= flagRight
                                                                                                && flagTapY <= flagBottom && flagTapY >= flagTop) {
                                                                                            // performClick runs the flag button's listener, so
                                                                                            // the flag is really stored through setFlagNow and
                                                                                            // shown on the fragment.
                                                                                            flagTutorialOverlay.dismiss();
                                                                                            flagButton.performClick();

                                                                                            // After 700 ms the last two hints run as one
                                                                                            // sequence, so a single skip can cancel both.
                                                                                            mainHandler.postDelayed(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {

                                                                                                    // Holds the question-mark hint and then the
                                                                                                    // next-button hint, and shows them one after another
                                                                                                    // once started.
                                                                                                    final TutorialSequence sequence = new TutorialSequence();

                                                                                                    // This hint keeps the default settings and has no touch
                                                                                                    // listener of its own, so the overlay's default
                                                                                                    // dismissal moves the sequence to the next hint.
                                                                                                    TutorialOverlay questionMarkTutorialOverlay
                                                                                                            = new TutorialOverlay.TutorialOverlayBuilder(QuestionsActivity.this)
                                                                                                            .setTarget(questionMarkButton)
                                                                                                            .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_top,
                                                                                                                    new TutorialListener() {
                                                                                                                        @Override
                                                                                                                        public void onBind(final TutorialOverlay overlay, View view) {
                                                                                                                            ((TextView) view.findViewById(AppResourceIds.IdRes.fscv_title))
                                                                                                                                    .setText("If we wanted to read the DVSA explanation for this question we'd tap this button");
                                                                                                                            Button skipButton = (Button) view.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                                                                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                                                @Override
                                                                                                                                public void onClick(View v) {
                                                                                                                                    hideClickBlocker();
                                                                                                                                    overlay.setDismissListener(null);
                                                                                                                                    tutorialSkippedOrCompleted = true;
                                                                                                                                    // Cancelling the sequence, rather than just this
                                                                                                                                    // overlay, stops the hints that have not been shown
                                                                                                                                    // yet.
                                                                                                                                    sequence.dismiss();
                                                                                                                                }
                                                                                                                            });
                                                                                                                        }
                                                                                                                    })
                                                                                                            .setShape(TutorialShape.CIRCLE)
                                                                                                            .dimBackground()
                                                                                                            .build();
                                                                                                    sequence.add(questionMarkTutorialOverlay);

                                                                                                    // The next-button hint does not close on a tap, so
                                                                                                    // only a tap inside the button's bounds moves on.
                                                                                                    final TutorialOverlay nextTutorialOverlay
                                                                                                            = new TutorialOverlay.TutorialOverlayBuilder(QuestionsActivity.this)
                                                                                                            .setTarget(nextQuestionButton)
                                                                                                            .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_top,
                                                                                                                    new TutorialListener() {
                                                                                                                        @Override
                                                                                                                        public void onBind(final TutorialOverlay overlay, View view) {
                                                                                                                            ((TextView) view.findViewById(AppResourceIds.IdRes.fscv_title))
                                                                                                                                    .setText("For now let's move on to the next question. Tap the Next button");
                                                                                                                            Button skipButton = (Button) view.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                                                                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                                                @Override
                                                                                                                                public void onClick(View v) {
                                                                                                                                    hideClickBlocker();
                                                                                                                                    overlay.setDismissListener(null);
                                                                                                                                    tutorialSkippedOrCompleted = true;
                                                                                                                                    // Same skip handling as the previous hint: the whole
                                                                                                                                    // sequence is cancelled and the tutorial marked as
                                                                                                                                    // done.
                                                                                                                                    sequence.dismiss();
                                                                                                                                }
                                                                                                                            });
                                                                                                                        }
                                                                                                                    })
                                                                                                            .setShape(TutorialShape.CIRCLE)
                                                                                                            .closeOnTouch(false)
                                                                                                            .build();
                                                                                                    sequence.add(nextTutorialOverlay);

                                                                                                    // screen bounds of the next button, used to detect a tap on it
                                                                                                    int[] nextLocation = new int[2];
                                                                                                    // These bounds are captured when the sequence is
                                                                                                    // built, before it starts, so the button must not
                                                                                                    // move between here and the tap.
                                                                                                    nextQuestionButton.getLocationOnScreen(nextLocation);
                                                                                                    final int nextLeft = nextLocation[0];
                                                                                                    final int nextTop = nextLocation[1];
                                                                                                    final int nextRight = nextLeft + nextQuestionButton.getWidth();
                                                                                                    final int nextBottom = nextTop + nextQuestionButton.getHeight();

                                                                                                    nextTutorialOverlay.setOnTouchListener(new View.OnTouchListener() {
                                                                                                        @Override
                                                                                                        public boolean onTouch(View v, MotionEvent event) {
                                                                                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                                                float nextTapX = event.getRawX();
                                                                                                                float nextTapY = event.getRawY();

                                                                                                                if (nextTapX >= nextLeft && nextTapX <= nextRight
                                                                                                                        && nextTapY <= nextBottom && nextTapY >= nextTop) {
                                                                                                                    // performClick runs the next button's real handler.
                                                                                                                    // With more than one question it pages forward; with
                                                                                                                    // a single question it opens the results dialog
                                                                                                                    // instead.
                                                                                                                    nextTutorialOverlay.dismiss();
                                                                                                                    nextQuestionButton.performClick();
                                                                                                                    // After 700 ms the final hint highlights the top
                                                                                                                    // panel.
                                                                                                                    mainHandler.postDelayed(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            RelativeLayout topPanel = (RelativeLayout) findViewById(AppResourceIds.IdRes.top_panel);
                                                                                                                            TutorialOverlay.TutorialOverlayBuilder topPanelOverlayBuilder = new TutorialOverlay.TutorialOverlayBuilder(QuestionsActivity.this);
                                                                                                                            // This hint closes on a tap.
                                                                                                                            // Completing it, rather than skipping, ends the
                                                                                                                            // tutorial test.
                                                                                                                            TutorialOverlay practiceTestTutorialOverlay = topPanelOverlayBuilder.setTarget(topPanel)
                                                                                                                                    .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_bottom,
                                                                                                                                            new TutorialListener() {
                                                                                                                                                @Override
                                                                                                                                                public void onBind(final TutorialOverlay overlay, View view) {
                                                                                                                                                    ((TextView) view.findViewById(AppResourceIds.IdRes.fscv_title))
                                                                                                                                                            .setText("Practice test is great because you can finish it at any time without penalties. " +
                                                                                                                                                                    "Let's jump to test results then");
                                                                                                                                                    Button skipButton = (Button) view.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                                                                                                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                                                                        @Override
                                                                                                                                                        public void onClick(View v) {
                                                                                                                                                            hideClickBlocker();
                                                                                                                                                            overlay.setDismissListener(null);
                                                                                                                                                            tutorialSkippedOrCompleted = true;
                                                                                                                                                            overlay.dismiss();
                                                                                                                                                        }
                                                                                                                                                    });
                                                                                                                                                }
                                                                                                                                            })
                                                                                                                                    .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                                                                                                                    .dimBackground()
                                                                                                                                    .closeOnTouch(true)
                                                                                                                                    .setCallback(new TutorialCallback() {
                                                                                                                                        @Override
                                                                                                                                        public void onComplete(String tag) {
                                                                                                                                            // Completing the last hint saves the results and
                                                                                                                                            // opens the results screen, which also finishes this
                                                                                                                                            // activity.
                                                                                                                                            hideClickBlocker();
                                                                                                                                            saveResults();
                                                                                                                                            showResults();
                                                                                                                                        }

                                                                                                                                        @Override
                                                                                                                                        public void onCancel(String tag) {
                                                                                                                                        }
                                                                                                                                    })
                                                                                                                                    .build();
                                                                                                                            // The final overlay is shown directly, not as part
                                                                                                                            // of the sequence.
                                                                                                                            practiceTestTutorialOverlay.show();
                                                                                                                        }
                                                                                                                    }, 700);
                                                                                                                }
                                                                                                            }
                                                                                                            // consume the event
                                                                                                            return true;
                                                                                                        }
                                                                                                    });

                                                                                                    // start the sequence
                                                                                                    sequence.start();
                                                                                                }
                                                                                            }, 700);
                                                                                        }
                                                                                    }
                                                                                    // consume the event
                                                                                    return true;
                                                                                }
                                                                            });
                                                                            // Shown only after its touch listener is set, so the
                                                                            // first tap is already checked against the flag
                                                                            // bounds.
                                                                            flagTutorialOverlay.show();
                                                                        }
                                                                    }, 700);
                                                                }
                                                            }
                                                            // consume the event, so that it is not passed to any other listeners
                                                            return true;
                                                        }
                                                    });
                                                    // display the overlay
                                                    answerTutorialOverlay.show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancel(String tag) {
                                        }
                                    })
                                    .build()
                                    .show();
                        }
                    });

                }
            });
        }
    }

    /**
     * Sets progress of question counter and progress bar in toolbar
     *
     * @param pageNumber 1-based number of the current page
     */
    private void updateProgress(int pageNumber) {
        // The percentage uses float division and then truncates. For example, 3 of 12 gives 25,
        // and 1 of 3 gives 33.33, which becomes 33.
        int questionsCount = pagerAdapter.getCount();
        String qNumStr = String.format(getString(AppResourceIds.StringRes.question_number), pageNumber, questionsCount);
        questionNumberView.setText(qNumStr);
        progressBar.setProgress((int) ((float) pageNumber * 100 / questionsCount));
    }

    /**
     * index must be a valid position in questions. The tint reflects the in-memory flag that the
     * flag button keeps updated.
     */
    private void updateFlagButton(int index) {
        Question q = questions.get(index);
        if (q.isFlagged()) {
            flagButton.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor));
        }
    }

    /**
     * Passes the new flag status to the current question fragment.
     *
     * @param flagged flagged
     */
    private void setCurrentFragmentFlagged(boolean flagged) {
        // Only the current page's fragment is updated. Pages created later read the flag from
        // their Question.
        int currentItemNumber = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentItemNumber);
        if (fragment != null) {
            fragment.setLabelVisible(flagged);
        }
    }

    /**
     * Used before leaving the current question when results are not shown instantly.
     */
    private void revealCurrentAnswer() {
        // Does nothing when the current page has no live fragment in the adapter's map.
        int currentItemNumber = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentItemNumber);
        if (fragment != null) {
            fragment.cancelPendingSubmit();
        }
    }

    /**
     * Collects the ids of questions with a nonzero mark, that is, every answered question whether
     * right or wrong.
     */
    private void showResults() {
        List<Long> idsList = new ArrayList<>(clickedIds.size());
        for (Map.Entry<Long, Integer> entry : marks.entrySet()) {
            Long key = entry.getKey();
            if (entry.getValue() != 0) {
                idsList.add(key);
            }
        }
        ArrayList<Question> answeredQuestions = new ArrayList<>(idsList.size());
        // keep the answered questions in the order of the test
        for (Question q : questions) {
            if (idsList.contains(q.getId())) {
                answeredQuestions.add(q);
            }
        }
        // With nothing answered, the first question is added so the WHERE and ORDER BY clauses
        // still list at least one id.
        if (answeredQuestions.isEmpty()) {
            answeredQuestions.add(questions.get(0));
        }
        // The two strings name this results screen. The full marks, clickedIds and shownFirstTime
        // maps go along with the clauses for the answered questions.
        startActivity(ResultsActivity.createMockTestIntent(QuestionsActivity.this, buildWhereClause(answeredQuestions),
                buildOrderByClause(answeredQuestions), marks, clickedIds, shownFirstTime, false, tutorialMode && !tutorialSkippedOrCompleted, "Results (Practice Test)", "Test (Practice Test, Results)"));
        // Finishing here means Back from the results screen does not return to the finished test.
        QuestionsActivity.this.finish();
    }

    /**
     * Method can be called both when practice test has been finished and if user just exits it.
     * General results and the ones of particular questions will be saved
     */
    private void saveResults() {

        // Writes back only the questions whose fragments reported a value during this test.
        for (Map.Entry<Long, Integer> entry : lastCorrectAttempts.entrySet()) {
            questionsRepository.setCorrectAttemptsById(entry.getKey(), entry.getValue());
        }
        /* log: question key - mark; unanswered questions are skipped */
        Map<String, Object> idsData = new HashMap<>();
        for (Question q : questions) {
            // Unboxing requires every question to have an entry in marks, which onCreate ensures
            // by putting 0 for each one.
            long answerStatus = marks.get(q.getId());
            if (answerStatus != 0) {
                // The answer log is keyed by the question's accepted id rather than its id, with
                // the mark stored as a boxed Long.
                idsData.put(q.getAcceptedId(), answerStatus);
            }
        }

        // The same timestamp goes into the test log and the answer logs, which ties them together.
        long timestamp = AppHelper.getCurrentAppleTimestamp();

        // For example, marks of +1, -1, 0 and +1 give 2 correct and 3 answered, so the percentage
        // is 66.67.
        int correctCount = 0;
        int answeredCount = 0;

        for (Map.Entry<Long, Integer> entry : marks.entrySet()) {
            if (entry.getValue() > 0) {
                correctCount++;
            }
            if (entry.getValue() != 0) {
                answeredCount++;
            }
        }

        float correctPercentage = 0;
        // With nothing answered the percentage stays 0, which avoids dividing by zero.
        if (answeredCount > 0) {
            correctPercentage = (float) correctCount / answeredCount * 100;
        }

        long result = questionsRepository.insertTestLogWithVehicle(timestamp, 0, false, correctPercentage, true);
        // Answer logs are written only when the test-log insert returns a positive value.
        if (result > 0) {
            questionsRepository.insertAnswerLogs(idsData, timestamp);
        }
    }

    /* Activity */

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saves only id-based clauses, not Question objects. onCreate reloads the rows and
        // restores their order from these two strings.
        super.onSaveInstanceState(bundle);

        String whereClause = buildWhereClause(questions);
        String orderByClause = buildOrderByClause(questions);
        bundle.putString("questions_where_clause", whereClause);
        bundle.putString("questions_order_by_clause", orderByClause);
        bundle.putSerializable("questions_marks", marks);
        bundle.putSerializable("questions_clicked_ids", clickedIds);
        bundle.putSerializable("questions_shown_first_time", shownFirstTime);
        bundle.putSerializable("new_last_correct_attemtps", lastCorrectAttempts);

        // Keeps a skipped or finished tutorial from starting again after recreation.
        bundle.putBoolean("tutorial_skipped_or_completed", tutorialSkippedOrCompleted);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds the seconds since onResume to both running totals. For example, 125400 ms becomes
        // 125 s, because integer division drops the remainder.
        long elapsedTime = System.currentTimeMillis() - startTime;
        elapsedTime /= 1000;
        long timeInApp = prefs.getLong("overall_time_in_app", 0);
        timeInApp += elapsedTime;
        long timeInTests = prefs.getLong("overall_time_in_tests", 0);
        timeInTests += elapsedTime;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("overall_time_in_app", timeInApp);
        editor.putLong("overall_time_in_tests", timeInTests);
        editor.apply();

        // speak with an empty string uses QUEUE_FLUSH, which cuts off any speech in progress while
        // the activity is paused.
        if (voiceOverEnabled) {
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, so onPause counts only time spent in the foreground.
        startTime = System.currentTimeMillis();

        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Practice Test)", getClass().getSimpleName());
        }
        // Logs the screen name on every resume, regardless of whether analytics are enabled.
        AppHelper.appendLog(this, "Test (Practice Test)");
    }

    @Override
    public void onBackPressed() {
        // In a tutorial that was not skipped, Back leaves at once, with no dialog and without
        // calling saveResults.
        if (!tutorialMode || tutorialSkippedOrCompleted) {
            createExitDialog().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops speech and releases the engine, but only when voice over created one.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Shows a view that swallows clicks while the tutorial is running.
     */
    public void showClickBlocker() {
        // Setting a click listener makes the view clickable, so it takes taps that would otherwise
        // reach the controls beneath it.
        View clickBlocker = findViewById(AppResourceIds.IdRes.prevent_unnecessary_clicking_while_tutorial);
        clickBlocker.setVisibility(View.VISIBLE);
        clickBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing!
            }
        });
    }

    public void hideClickBlocker() {
        // GONE removes the blocker from layout and touch handling entirely.
        findViewById(AppResourceIds.IdRes.prevent_unnecessary_clicking_while_tutorial).setVisibility(View.GONE);
    }

    /* TTS */

    private void enableSpeech() {
        // Speaks the current page at once, since page changes before the engine was ready produced
        // no speech.
        ttsReady = true;
        speakQuestion(viewPager.getCurrentItem());
    }

    /**
     * Builds the question text, a hint with the number of correct answers, and the numbered
     * non-empty answers. For example: "text\nChoose 2 answers.\nAnswer 1.A.Answer 2.B.".
     */
    private void speakQuestion(int index) {

        StringBuilder textToSpeakBuilder = new StringBuilder();

        Question question = questions.get(index);
        String questionText = question.getText();
        textToSpeakBuilder.append(questionText);
        textToSpeakBuilder.append('\n');

        List<Answer> answers = question.getAnswers();

        // The hint counts correct answers. For example, three correct answers give "Choose 3
        // answers." and none give "Choose 0 answers.".
        int correctAnswerCount = 0;
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                correctAnswerCount++;
            }
        }
        if (correctAnswerCount == 1) {
            textToSpeakBuilder.append("Choose 1 answer.\n");
        } else {
            textToSpeakBuilder.append("Choose ");
            textToSpeakBuilder.append(correctAnswerCount);
            textToSpeakBuilder.append(" answers.\n");
        }

        for (int i = 0; i < answers.size(); i++) {
            Answer a = answers.get(i);
            String answerText = a.getText();
            // Empty answers are skipped, but numbering follows the list index, so a skipped answer
            // leaves a gap in the spoken numbers.
            if (TextUtils.isEmpty(answerText)) {
                continue;
            }
            textToSpeakBuilder.append("Answer ");
            textToSpeakBuilder.append(String.valueOf(i + 1));
            textToSpeakBuilder.append('.');
            textToSpeakBuilder.append(answerText);
            textToSpeakBuilder.append('.');
        }

        speak(textToSpeakBuilder.toString());
    }

    private void speak(String textToSpeak) {
        // QUEUE_FLUSH replaces whatever is being spoken, so moving to a new page interrupts the
        // previous reading.
        if (ttsReady) {
            tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onAnswerRecorded(long questionId, String questionName, int streak) {
        // Keeps only the latest value per question id. saveResults writes these values to the
        // database.
        lastCorrectAttempts.put(questionId, streak);
    }

    @Override
    public void onResultRecorded(long questionId, String questionName, int marksResult) {
        // Overwrites the question's mark, so only the latest answer counts in saveResults and
        // showResults.
        marks.put(questionId, marksResult);
    }

    @Override
    public void onAnswersChanged(long questionId, String questionName, List<Answer> answers) {
        // Copies only the answer ids and replaces any earlier list for this question.
        List<Long> ids = new ArrayList<>();
        for (Answer a : answers) {
            ids.add(a.getId());
        }
        clickedIds.put(questionId, ids);
    }

    @Override
    public void onQuestionViewed(long questionId, String questionName) {
        // Advances only when the reported id belongs to the current page. A callback from a
        // neighbouring fragment, which the pager keeps alive, does not move the pager.
        int currentItem = viewPager.getCurrentItem();
        Question q = questions.get(currentItem);
        long qId = q.getId();
        if (qId == questionId) {
            viewPager.nextPage();
        }
    }

    @Override
    public void onResult(String settingsValue) {
        // not used
    }

    /**
     * Executed when TTS engine is initialized and ready to perform speech synthesis
     *
     * @param status TextToSpeech#SUCCESS or TextToSpeech#ERROR
     */
    @Override
    public void onInit(int status) {
        // Rate and accent come from preferences, with defaults of 1 and "GB". The locale is always
        // English with that accent as the country.
        if (status == TextToSpeech.SUCCESS) {
            float currentSpeed = prefs.getFloat("chosen_speech_rate", 1f);
            tts.setSpeechRate(currentSpeed);

            String currentAccent = prefs.getString("chosen_accent", "GB");
            int result = tts.setLanguage(new Locale("en", currentAccent));
            // On missing or unsupported language data ttsReady stays false, so voice over stays
            // silent for this test.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                enableSpeech();
            }
        } else {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }

    /* Dialogs */

    private AlertDialog createResultsDialog() {
        // The positive button saves before showing the results, because showResults finishes the
        // activity.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(AppResourceIds.StringRes.results_request_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Show results", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveResults();
                        showResults();
                    }
                }).create();

        // A dialog's buttons exist only once it is shown, so the accent tint is applied in the
        // show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(QuestionsActivity.this));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(QuestionsActivity.this));
            }
        });

        return alertDialog;
    }

    /**
     * The positive button saves the results and then leaves through the superclass's
     * onBackPressed.
     */
    private AlertDialog createExitDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(AppResourceIds.StringRes.on_exit_test_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveResults();
                        // Calling the superclass directly bypasses this class's override, which
                        // would otherwise open the exit dialog again.
                        QuestionsActivity.super.onBackPressed();
                    }
                }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(QuestionsActivity.this));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(QuestionsActivity.this));
            }
        });
        return alertDialog;
    }

    /**
     * Builds one QuestionFragment per position and keeps a map from position to live fragment, so
     * the activity can reach the fragment on screen.
     */
    public class QuestionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled in instantiateItem and cleared in destroyItem. Callers must handle null for
         * positions that are missing.
         */
        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count always equals the number of loaded questions.
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            Question question = questions.get(position);
            // Each fragment receives its Question and the instant-results setting read in
            // onCreate.
            return QuestionFragment.newInstance(question, showResultsInstantly);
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
            // The reference is removed before the superclass destroys the page, so getFragment
            // never returns a page being torn down.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * This method is used to access a live fragment from Activity
         *
         * @param position The position of fragment in the list of fragments for which caller wants to get the reference to the fragment
         * @return The fragments referenced by position
         */
        public Fragment getFragment(int position) {
            // Returns null when no live fragment is recorded for that position.
            return fragments.get(position);
        }
    }
}
