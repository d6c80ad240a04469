/*
 * Runs a timed 90-minute mock theory test. It draws a question set from TheoryDatabase and pages
 * through it with one QuestionFragment per question. Each fragment's callbacks are gathered into
 * maps keyed by question id. The activity owns that state (marks, clicked answer ids, first-shown
 * ids, new correct-attempt counts and the time left) and carries it across recreation in the saved
 * Bundle. A review dialog can narrow the pager to unanswered or flagged questions, and a
 * CountDownTimer runs the clock and forces the results step when it ends. Finishing by results or
 * by exit first writes a test log and category marks to the database, and optional text-to-speech
 * reads each selected question aloud.
 */
package com.lanrizo.theorytest.mocktest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.questions.Answer;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.settings.SettingsResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for the text-to-speech engine, the review options dialog, every
 * QuestionFragment's answer callbacks and settings results, so all test state stays in this one
 * activity.
 */
public class MockTestActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
                                                                   MockTestOptionsDialog.ReviewOptionsListener,
                                                                   QuestionFragment.AnswerListener,
                                                                   SettingsResultCallback {

    public static Intent createIntent(Context callingContext) {
        return new Intent(callingContext, MockTestActivity.class);
    }

    private TheoryDatabase repository;
    private CustomViewPager viewPager;
    private QuestionsPagerAdapter pagerAdapter;
    private TextView questionNumberText;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private ImageButton flagButton;
    private boolean voiceOverEnabled;
    private boolean speechReady = false;
    private TextToSpeech textToSpeech;
    private MockTestTimer timer;
    private TextView timerText;
    /**
     * Starts at 90 minutes (5,400,000 ms). The timer's onTick lowers it, onSaveInstanceState saves
     * it, and saveTestProgress subtracts it from the same 90 minutes to get the time taken.
     */
    private long millisLeft = 90*1000*60;
    /**
     * True while the test is paused. It is saved across recreation so a paused test comes back
     * paused, with no timer running.
     */
    private boolean timerCancelled = false;
    private List<Question> questions;
    /**
     * Question id to the mark reported by onResultRecorded. Every drawn question starts at 0, so
     * later lookups by id always find an entry.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Question id to the ids of the answers clicked so far. Questions never touched have no key.
     * An empty or missing list counts as unanswered.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Holds the ids of questions whose times-shown count was 0 when the test was drawn. Only the
     * keys matter; it is handed on to the results screen.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Question id to the correct-attempt count from onAnswerRecorded. These counts are written to
     * the database only when the test ends.
     */
    private HashMap<Long, Integer> lastCorrectAttempts;
    /**
     * The subset the pager shows: all, unanswered or flagged questions. Pager positions index into
     * this list, not into questions.
     */
    private List<Question> displayedQuestions;
    /**
     * 0 = all questions, 1 = unanswered, 2 = flagged. It is saved so the same subset is rebuilt
     * after recreation.
     */
    private int questionSet;
    /**
     * Wall-clock time of the last onResume, used by onPause to add the visible time to the usage
     * totals.
     */
    private long resumedAt;
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout, or the views would not
        // pick it up.
        if (AppHelper.isNightModeOn(this)) {
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        } else {
            setTheme(AppHelper.getSelectedThemeResId(this));
        }

        setContentView(AppResourceIds.LayoutRes.activity_mock_test);

        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);

        boolean arePrimaryCategoriesChosen
                = prefs.getBoolean("are_primary_categories_chosen", true);

        repository = new TheoryDatabase(this, arePrimaryCategoriesChosen);

        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);

        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(MockTestActivity.this);
        }

        prefs.edit().putBoolean("test_was_opened", true).apply();

        // Only a fresh start counts as a launch, so rotation or other recreation does not raise
        // test_launches_count.
        if (savedInstanceState == null) {
            int previousLaunchesCount = prefs.getInt("test_launches_count", 0);
            prefs.edit().putInt("test_launches_count", previousLaunchesCount + 1).apply();
        }

        if (savedInstanceState == null) {
            String balanceQuestionsMethod = "adiWithHpt";
            if (balanceQuestionsMethod.startsWith("adi")) {
                // While some categories are still locked, 100 questions are drawn at random. Once
                // every category is unlocked, the draw goes per topic instead.
                if (repository.categoryCount() != repository.unlockedCategoryCount()) {
                    questions = repository.randomQuestions(100);
                } else {
                    questions = repository.randomQuestionsPerTopic();
                }
            } else {
                questions = repository.randomQuestions(100);
            }

            //marks per question id, 0 until the question is answered
            marks = new HashMap<>();
            for (Question question : questions) {
                marks.put(question.getId(), 0);
            }
            //another map to hold attempted answer ids for each question
            clickedIds = new HashMap<>();

            shownFirstTime = new HashMap<>();
            // Recorded now because the times-shown count read here may change once the questions
            // are displayed.
            for (Question question : questions) {
                if (question.getStreak() == 0) {
                    shownFirstTime.put(question.getId(), 0);
                }
            }

            lastCorrectAttempts = new HashMap<>();

            questionSet = 0; //all questions
        } else {
            // Recreation rebuilds the question list from the SQL where and order-by clauses made
            // in onSaveInstanceState. The Question objects themselves are not stored, and the
            // order-by clause keeps the original order.
            String whereClause = savedInstanceState.getString("questions_where_clause");
            String orderByClause = savedInstanceState.getString("questions_order_by_clause");
            questions = repository.listQuestions(whereClause, null, orderByClause, null);
            marks = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_marks");
            clickedIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable("questions_clicked_ids");
            shownFirstTime = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_shown_first_time");
            lastCorrectAttempts = (HashMap<Long, Integer>) savedInstanceState.getSerializable("new_last_correct_attemtps");
            questionSet = savedInstanceState.getInt("what_questions_to_show");
            millisLeft = savedInstanceState.getLong("millis_left");
            timerCancelled = savedInstanceState.getBoolean("timer_is_cancelled");
        }

        //set starting questions to display
        switch (questionSet) {
            case 0:
                displayedQuestions = questions;
                break;
            case 1:
                displayedQuestions = getUnansweredQuestions();
                break;
            case 2:
                displayedQuestions = getFlaggedQuestions();
                break;
        }

        viewPager = (CustomViewPager) findViewById(
                AppResourceIds.IdRes.questions_viewpager);

        pagerAdapter = new QuestionsPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        questionNumberText =
                (TextView) findViewById(AppResourceIds.IdRes.question_number_textview);

        progressBar =
                (ProgressBar) findViewById(AppResourceIds.IdRes.questions_count_progressbar);

        // From Lollipop on the bar takes a tint list. Older versions tint the progress drawable
        // with a colour filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(
                    ColorStateList.valueOf(
                            AppHelper.getThemeColor(this,
                                    AppResourceIds.ColorRes.horizontalProgressBarColor)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(
                    AppHelper.getThemeColor(this,
                            AppResourceIds.ColorRes.horizontalProgressBarColor),
                    PorterDuff.Mode.SRC_IN);
        }

        // The pager opens on its first page, and position 0 maps to question number 1.
        updateQuestionNumber(1);

        Button reviewButton = (Button) findViewById(AppResourceIds.IdRes.review_button);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A question counts as answered only if it has a non-empty list in clickedIds.
                // Unanswered is then the total minus that. Example: 50 questions with 12 non-empty
                // lists gives 38 unanswered.
                int answeredQuestionsNumber = 0;
                int flaggedQuestionsNumber = 0;
                for (Map.Entry<Long, List<Long>> entry : clickedIds.entrySet()) {
                    List<Long> clickedIdsList = entry.getValue();
                    if (clickedIdsList != null && clickedIdsList.size() > 0) {
                        answeredQuestionsNumber++;
                    }
                }
                int unansweredQuestionsNumber = questions.size() - answeredQuestionsNumber;
                for (Question question : questions) {
                    if (question.isFlagged()) {
                        flaggedQuestionsNumber++;
                    }
                }
                // The third argument is true once at least one question has been answered. The
                // fourth is true when any question is flagged. The dialog reports the choice back
                // through the onReview*, onShowResults and onExitTest callbacks.
                MockTestOptionsDialog mockTestOptionsDialog = MockTestOptionsDialog.newInstance(
                        unansweredQuestionsNumber, flaggedQuestionsNumber,
                        unansweredQuestionsNumber != questions.size(),
                        flaggedQuestionsNumber > 0);
                mockTestOptionsDialog.show(getSupportFragmentManager(), "mock_test_bottom_sheet");
            }
        });

        final Button previousQuestionButton =
                (Button) findViewById(AppResourceIds.IdRes.previous_question_button);

        // Compound drawables may be null for unused sides, so only the ones present are tinted.
        for (Drawable drawable : previousQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(
                        AppHelper.getThemeColor(this,
                                AppResourceIds.ColorRes.navBarTintColor),
                                PorterDuff.Mode.SRC_ATOP);
            }
        }

        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels any pending submit on the page being left before the pager moves away
                // from it.
                saveCurrentAnswers();

                viewPager.previousPage();
            }
        });

        Button nextQuestionButton =
                (Button) findViewById(AppResourceIds.IdRes.next_question_button);

        for (Drawable drawable : nextQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(
                        AppHelper.getThemeColor(this,
                                AppResourceIds.ColorRes.navBarTintColor),
                                PorterDuff.Mode.SRC_ATOP);
            }
        }

        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves on while a later page exists. On the last page of the shown subset it
                // offers the results instead, so Next can end the test from a filtered view too.
                if (viewPager.getCurrentItem() + 1 < displayedQuestions.size()) {
                    saveCurrentAnswers();

                    viewPager.nextPage();
                } else {
                    //if it's the last question (or after it) then prompt to show results
                    createResultsRequestDialog().show();
                }
            }
        });

        flagButton = (ImageButton) findViewById(AppResourceIds.IdRes.flag_button);

        //flag and unflag current question
        updateFlagButton(0);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flag state lives on the Question object, so toggling it here is what
                // getFlaggedQuestions and the review counts later read. The database is updated at
                // the same time.
                int currentQuestion = viewPager.getCurrentItem();
                Question currentQuestionObject = displayedQuestions.get(currentQuestion);
                long questionId = currentQuestionObject.getId();
                boolean flag = !currentQuestionObject.isFlagged();

                repository.setFlagNow(questionId, flag, true);
                currentQuestionObject.setFlagged(flag);

                updateFlagButton(currentQuestion);

                setCurrentFlagged(flag);
            }
        });

        timerText = (TextView) findViewById(AppResourceIds.IdRes.timer_textview);

        final TextView pausedText = (TextView) findViewById(AppResourceIds.IdRes.test_paused_textview);

        // A restored paused test shows the frozen time and hides the questions. Otherwise a fresh
        // timer starts from the restored or default millisLeft.
        if (timerCancelled) {
            timerText.setText(formatTime(millisLeft));
            viewPager.setVisibility(View.GONE);
            pausedText.setVisibility(View.VISIBLE);
        } else {
            timer = new MockTestTimer(millisLeft, 1000);
            timer.start();
            viewPager.setVisibility(View.VISIBLE);
            pausedText.setVisibility(View.GONE);
        }

        final ImageButton pauseTimerButton = (ImageButton) findViewById(AppResourceIds.IdRes.pause_timer_button);

        pauseTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // timer is null when the activity was restored already paused and no timer has
                // been created since.
                if (timer != null) {
                    timer.cancel();
                }

                timerCancelled = true;

                // The questions stay hidden while paused, so the test cannot be worked on with the
                // clock stopped.
                viewPager.setVisibility(View.GONE);
                pausedText.setVisibility(View.VISIBLE);

                if (voiceOverEnabled) {
                    // An empty utterance with QUEUE_FLUSH cuts off whatever is being read.
                    speak("");
                }
            }
        });

        pausedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CountDownTimer cannot be resumed after cancel, so a new one is built from the
                // millisLeft reached before the pause.
                timer = new MockTestTimer(millisLeft, 1000);
                timer.start();

                timerCancelled = false;

                viewPager.setVisibility(View.VISIBLE);
                pausedText.setVisibility(View.GONE);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter, the Previous button, the flag tint and the voice-over in step
                // with the page, whether it was reached by button or by swipe.
                updateQuestionNumber(position + 1);
                if (position == 0) {
                    previousQuestionButton.setEnabled(false);
                } else {
                    previousQuestionButton.setEnabled(true);
                }
                updateFlagButton(position);
                if (voiceOverEnabled) {
                    speakQuestion(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Saving when a drag begins reaches the fragment still showing, before the swipe
                // changes the current item.
                if (state== ViewPager.SCROLL_STATE_DRAGGING) {
                    saveCurrentAnswers();
                }
            }
        });

        // Read last, after all listeners are set. The engine calls onInit asynchronously, and
        // nothing is spoken until then because speechReady starts false.
        voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);

        if (voiceOverEnabled) {
            textToSpeech = new TextToSpeech(this, this);
        }
    }

    private void updateQuestionNumber(int questionNumber) {
        // Counts come from the shown subset, so a filtered review shows e.g. "3 of 8", not of the
        // whole test.
        int totalQuestions = pagerAdapter.getCount();
        String qnumberString =
                String.format(getString(AppResourceIds.StringRes.question_number),
                        questionNumber, totalQuestions);
        questionNumberText.setText(qnumberString);

        // Percentage of the subset reached. Example: question 5 of 50 gives (int)(500/50.0) = 10.
        progressBar.setProgress((int)(questionNumber * 100.0f / totalQuestions));
    }

    private void updateFlagButton(int questionNumber) {
        // Guards against an empty subset, where there is no question to read a flag from.
        if (displayedQuestions.size() == 0) {
            return;
        }
        Question currentQuestionObject = displayedQuestions.get(questionNumber);
        if (currentQuestionObject.isFlagged()) {
            flagButton.setColorFilter(
                    AppHelper.getThemeColor(this,
                            AppResourceIds.ColorRes.flagBarItemColor));
        } else {
            flagButton.setColorFilter(
                    AppHelper.getThemeColor(this,
                            AppResourceIds.ColorRes.navBarTintColor));
        }
    }

    private void setCurrentFlagged(boolean flagged) {
        int currentItem = viewPager.getCurrentItem();
        // The adapter tracks only fragments it currently holds, so this may be null. Then the
        // label is not updated until the page is rebuilt from the question's flag.
        Fragment fragment = pagerAdapter.getFragment(currentItem);
        if (fragment != null) {
            ((QuestionFragment)fragment).setLabelVisible(flagged);
        }
    }

    private void saveCurrentAnswers() {
        int currentItem = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentItem);

        if (fragment != null) {
            // getFragment may return null when the current page is not tracked, and then there is
            // nothing to cancel.
            fragment.cancelPendingSubmit();
        }
    }

    private void showQuestions(List<Question> questions) {
        displayedQuestions = questions;
        // A new adapter is set rather than refreshing the old one, so the pager drops every
        // fragment built for the previous list and rebuilds from the new one.
        pagerAdapter = new QuestionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        updateQuestionNumber(1);
        updateFlagButton(0);
        if (voiceOverEnabled) {
            speakQuestion(0);
        }
    }

    private List<Question> getUnansweredQuestions() {
        List<Question> unansweredQuestions = new ArrayList<>();
        for (Question question : questions) {
            Long key = question.getId();
            List<Long> clickedIdsList = clickedIds.get(key);
            // A missing key and an empty list both mean nothing is currently selected, e.g. after
            // every clicked answer was deselected.
            if (clickedIdsList == null || clickedIdsList.size() == 0) {
                unansweredQuestions.add(question);
            }
        }
        return unansweredQuestions;
    }

    private List<Question> getFlaggedQuestions() {
        List<Question> flaggedQuestions = new ArrayList<>();
        for (Question question : questions) {
            if (question.isFlagged()) {
                flaggedQuestions.add(question);
            }
        }
        return flaggedQuestions;
    }

    private void showResults() {
        // timer is null if the test was restored paused and never resumed.
        if (timer != null) {
            timer.cancel();
        }
        // Passes the question set as SQL clauses together with the state maps, then finishes, so
        // Back from the results does not return to the test.
        startActivity(ResultsActivity.createMockTestIntent(this,
                QuestionsActivity.buildWhereClause(questions),
                QuestionsActivity.buildOrderByClause(questions),
                marks, clickedIds, shownFirstTime, true, false,
                "Results (Mock Test)",
                "Test (Mock Test, Results)"));
        finish();
    }

    private void saveTestProgress(boolean cancelledHalfWay) {
        //new correct attempts values are saved to the database
        for (Map.Entry<Long, Integer> entry : lastCorrectAttempts.entrySet()) {
            repository.setCorrectAttemptsById(entry.getKey(), entry.getValue());
        }

        //non-zero marks keyed by the question's accepted id
        HashMap<String, Object> categoryRightAnswers = new HashMap<>();
        // Zero marks are left out.
        for (Question question : questions) {
            long rightCount = marks.get(question.getId());
            if (rightCount != 0) {
                categoryRightAnswers.put(question.getAcceptedId(), rightCount);
            }
        }

        long timestamp = AppHelper.getCurrentAppleTimestamp();

        // Elapsed time in whole seconds. Example: millisLeft 5,100,000 gives (5,400,000 -
        // 5,100,000)/1000 = 300.
        int secondsTaken = (int) ((90*1000*60 - millisLeft)/1000.0f);

        // Exiting from the dialog passes true, which stores the log as not completed. Results and
        // time-up pass false.
        boolean completed = !cancelledHalfWay;

        int answeredQuestions = 0;

        // Counts questions with a positive mark. Example: 20 positive marks out of 50 questions
        // gives 40.0 as the percentage below.
        for (Map.Entry<Long, Integer> entry :marks.entrySet()) {
            if (entry.getValue() > 0) {
                answeredQuestions++;
            }
        }

        float percentage = ( answeredQuestions / (float) questions.size() ) * 100;

        long id = repository.insertTestLogWithVehicle(timestamp, secondsTaken, completed,
                percentage, true);

        // Per-category marks are stored only if the test log row was inserted, and they share its
        // timestamp.
        if (id > 0) {
            repository.insertAnswerLogs(categoryRightAnswers, timestamp);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list itself is not put in the Bundle. onCreate rebuilds it by querying with these
        // clauses.
        String whereClause = QuestionsActivity.buildWhereClause(questions);
        String orderByClause = QuestionsActivity.buildOrderByClause(questions);
        outState.putString("questions_where_clause", whereClause);
        outState.putString("questions_order_by_clause", orderByClause);
        outState.putSerializable("questions_marks", marks);
        outState.putSerializable("questions_clicked_ids", clickedIds);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
        outState.putSerializable("new_last_correct_attemtps", lastCorrectAttempts);
        outState.putInt("what_questions_to_show", questionSet);
        outState.putLong("millis_left", millisLeft);
        outState.putBoolean("timer_is_cancelled", timerCancelled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Seconds since the last onResume. Example: 125,000 ms gives 125, which is added to both
        // the overall app total and the overall tests total.
        long timeInTest = (System.currentTimeMillis() - resumedAt)/1000;
        SharedPreferences.Editor editor = prefs.edit();
        long timeInAppOverall = prefs.getLong("overall_time_in_app",0) + timeInTest;
        editor.putLong("overall_time_in_app", timeInAppOverall);
        long timeInTestsOverall = prefs.getLong("overall_time_in_tests", 0) + timeInTest;
        editor.putLong("overall_time_in_tests", timeInTestsOverall);

        editor.apply();
        if (voiceOverEnabled) {
            speak(""); //stop speaking of the current phrase
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = System.currentTimeMillis();
        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Mock Test)",
                    this.getClass().getSimpleName());
        }
        AppHelper.appendLog(this, "Test (Mock Test)");
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. It asks first, and only the dialog's Exit goes through
        // onExitTest to the default back behaviour.
        createExitDialog().show();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        // textToSpeech exists only when voice-over was enabled. It is stopped and shut down so the
        // engine is released with the activity.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            // Rate and accent come from the settings; the accent is the country half of an English
            // locale, with GB as the default.
            float chosenSpeechRate = prefs.getFloat("chosen_speech_rate", 1.0f);

            textToSpeech.setSpeechRate(chosenSpeechRate);

            String chosenAccent = prefs.getString("chosen_accent", "GB");

            int result = textToSpeech.setLanguage(new Locale("en", chosenAccent));

            // If the locale cannot be used, speechReady stays false and every later speak call
            // does nothing.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                enableSpeech();
            }

        } else {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResult(String utterance) {
    }

    private void enableSpeech() {
        speechReady = true;

        // Reads the page already on screen, since pages selected before the engine was ready were
        // not spoken.
        speakQuestion(viewPager.getCurrentItem());

    }

    private void speakQuestion(int qNumber) {

        StringBuilder stringBuilder = new StringBuilder();
        // Spoken text is the question, the number of answers to pick, then each non-empty answer
        // with its 1-based position. Example: two correct answers gives "Choose 2 answers."; a
        // blank second answer is skipped but the third is still read as "Answer 3".
        Question question = displayedQuestions.get(qNumber);
        stringBuilder.append(question.getText()).append('\n');
        List<Answer> answers = question.getAnswers();
        int correctAnswersTotal = 0;
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                correctAnswersTotal++;
            }
        }
        if (correctAnswersTotal == 1) {
            stringBuilder.append("Choose 1 answer.\n");
        } else {
            stringBuilder.append("Choose ").append(correctAnswersTotal).append(" answers.").append('\n');
        }
        for (int i = 0; i < answers.size(); i++) {
            String answerString = answers.get(i).getText();
            if (!TextUtils.isEmpty(answerString)) {
                stringBuilder.append("Answer ").append(String.valueOf(i + 1))
                        .append('.').append(answerString).append('.');
            }
        }

        String itemsToRead = stringBuilder.toString();

        speak(itemsToRead);

    }

    private void speak(String itemsToRead) {
        // Does nothing until onInit has set up the language, which also covers the case where
        // voice-over is off and the engine was never created.
        if (speechReady) {
            textToSpeech.speak(itemsToRead, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private AlertDialog createExitDialog() {
        final AlertDialog exitDialog = new AlertDialog.Builder(MockTestActivity.this)
                .setMessage(AppResourceIds.StringRes.on_exit_test_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        onExitTest();
                    }
                })
                .create();
        // The dialog's buttons exist only once it is shown, so they are coloured from the show
        // listener.
        exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(AppHelper.getThemeAccentColor(MockTestActivity.this));
                exitDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppHelper.getThemeAccentColor(MockTestActivity.this));
            }
        });
        return exitDialog;
    }

    private AlertDialog createResultsRequestDialog() {
        final AlertDialog resultsDialog = new AlertDialog.Builder(MockTestActivity.this)
                .setMessage(AppResourceIds.StringRes.results_request_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Show results", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Progress is saved as completed before showResults finishes the activity.
                        dialogInterface.dismiss();
                        saveTestProgress(false);
                        showResults();
                    }
                })
                .create();
        resultsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                resultsDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(AppHelper.getThemeAccentColor(MockTestActivity.this));
                resultsDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppHelper.getThemeAccentColor(MockTestActivity.this));
            }
        });
        return resultsDialog;
    }

    private AlertDialog createTimeUpDialog() {
        // This dialog has only OK, so when time runs out the test always ends with the results.
        final AlertDialog timeUpDialog = new AlertDialog.Builder(MockTestActivity.this)
                .setTitle("Time elapsed")
                .setMessage(AppResourceIds.StringRes.timer_has_finished_string)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        saveTestProgress(false);
                        showResults();
                    }
                })
                .create();
        timeUpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                timeUpDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppHelper.getThemeAccentColor(MockTestActivity.this));
            }
        });
        return timeUpDialog;
    }

    private class QuestionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position to the live fragment for that page. Entries are added in instantiateItem and
         * removed in destroyItem, so only pages the pager currently holds can be looked up.
         */
        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int qNumber) {
            Question question = displayedQuestions.get(qNumber);
            // Passing the stored clicked ids lets a page rebuilt after being destroyed show the
            // answers chosen earlier. For an untouched question this is null.
            return QuestionFragment.newInstance(question, clickedIds.get(question.getId()), false);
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
            // Boxed explicitly so the map entry for this key is removed.
            fragments.remove(Integer.valueOf(position));
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int qNumber) {
            return fragments.get(qNumber);
        }

        @Override
        public int getCount() {
            return displayedQuestions.size();
        }

    }

    @Override
    public void onAnswerRecorded(long questionId, String questionName, int correctCount) {
        //saved to the database when the test is finished
        lastCorrectAttempts.put(questionId, correctCount);
    }

    @Override
    public void onResultRecorded(long questionId, String questionName, int mark) {
        //correct/incorrect mark added to the map to save the data about the test on activity exit
        marks.put(questionId, mark);
    }

    @Override
    public void onAnswersChanged(long questionId, String questionName, List<Answer> clickedAnswers) {
        List<Long> clickedIdsList = new ArrayList<>();
        for (Answer clickedAnswer : clickedAnswers) {
            clickedIdsList.add(clickedAnswer.getId());
        }
        //the map with clickedIds is changed for carrying over the selected answers between fragments
        clickedIds.put(questionId, clickedIdsList);
    }

    @Override
    public void onQuestionViewed(long questionId, String questionName) {
        //move on if the reported question is the one currently shown
        int currentItem = viewPager.getCurrentItem();
        if (displayedQuestions.get(currentItem).getId() == questionId) {
            viewPager.nextPage();
        }
    }

    @Override
    public void onReviewAll() {
        showQuestions(questions);
        // questionSet is set only after the subset is shown. The unanswered and flagged cases keep
        // the old value when their list is empty.
        questionSet = 0;
    }

    @Override
    public void onReviewUnanswered() {
        List<Question> unansweredQuestions = getUnansweredQuestions();
        // An empty subset is not shown, so the pager never switches to a list with no pages.
        if (unansweredQuestions.size() > 0) {
            showQuestions(unansweredQuestions);
            questionSet = 1;
        } else {
            Toast.makeText(MockTestActivity.this, "No unanswered questions",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onReviewFlagged() {
        List<Question> flaggedQuestions = getFlaggedQuestions();
        if (flaggedQuestions.size() > 0) {
            showQuestions(flaggedQuestions);
            questionSet = 2;
        } else {
            Toast.makeText(MockTestActivity.this, "No flagged questions",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onShowResults() {
        createResultsRequestDialog().show();
    }

    @Override
    public void onExitTest() {
        if (timer != null) {
            // Cancelled before saving so the clock stops at the moment of exit.
            // super.onBackPressed then skips this class's confirmation override.
            timer.cancel(); //sure to cancel timer here
        }
        saveTestProgress(true);
        super.onBackPressed();
    }

    public class MockTestTimer extends CountDownTimer {

        public MockTestTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick, about once a second, stores the time left for saving and progress and
            // redraws the clock.
            millisLeft = millisUntilFinished;
            timerText.setText(formatTime(millisLeft));
        }

        @Override
        public void onFinish() {
            // Skips the dialog when the activity is already finishing, e.g. after the results or
            // exit path has run.
            if (!isFinishing()) {
                createTimeUpDialog().show();
            }
        }
    }

    private String formatTime(long millis) {
        // Splits the time into hours, minutes and seconds. Example: 5,400,000 ms gives "1:30:00",
        // and 754,000 ms gives "12:34", since the hours part is left out when zero.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
                - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
                - (TimeUnit.HOURS.toSeconds(hours)
                + TimeUnit.MINUTES.toSeconds(minutes));
        String formattedTime;
        if (hours > 0) {
            formattedTime = String.format("%01d:%02d:%02d",
                    hours, minutes, seconds);
        } else {
            formattedTime = String.format("%02d:%02d",
                    minutes, seconds);
        }
        return formattedTime;
    }

}
