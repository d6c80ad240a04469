/*
 * Runs a personal-trainer test session: questions come from TheoryDatabase, through QuestionLoader
 * on a fresh start or by re-querying saved SQL clauses after recreation, and are shown one by one
 * in a one-way pager of QuestionFragments. QuestionFragment reports back through the
 * AnswerListener callbacks, which fill three maps keyed by question id (marks, clicked answer ids
 * and first-time flags); these maps are saved with the instance state. The flag button toggles a
 * question's flag in the database and on screen, and optional text-to-speech reads the current
 * page aloud. The results and exit dialogs both write a test log and answer logs. Results then
 * opens ResultsActivity and finishes this activity, while onPause adds the elapsed seconds to
 * stored time counters.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.FragmentPagerBase;
import com.lanrizo.theorytest.auxiliary.OneWayViewPager;
import com.lanrizo.theorytest.auxiliary.QuestionLoader;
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

public class PersonalTrainerActivity extends AppCompatActivity implements TextToSpeech
        .OnInitListener, QuestionFragment.AnswerListener, SettingsResultCallback {

    private QuestionPagerAdapter pagerAdapter;

    private List<Question> questions;

    private TheoryDatabase questionStore;
    /**
     * Per question id: set to 0 when the page's fragment is created in getItem, then overwritten
     * by the value from onResultRecorded. saveScores counts a positive value as correct and any
     * non-zero value as answered.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Answer ids most recently reported by onAnswersChanged for each question, handed to
     * ResultsActivity.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Holds id → 0 for each question whose streak was 0 when the set was first loaded; it is
     * passed on unchanged to ResultsActivity.
     */
    private HashMap<Long, Integer> shownFirstTime;

    private OneWayViewPager questionsPager;
    private Button nextButton;

    /**
     * Set in onResume and read in onPause to measure how long the screen was in the foreground.
     */
    private long startTime;

    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;

    private TextToSpeech tts;
    /**
     * Becomes true only after onInit succeeds with a usable language. speak does nothing until
     * then, so the engine is never asked to speak before it is ready.
     */
    private boolean speechReady = false;
    private boolean voiceOverEnabled;

    private SharedPreferences preferences;
    private ImageButton flagButton;
    private Toolbar toolbar;
    /**
     * Category id → title, used to set the toolbar title for each page.
     */
    private HashMap<Long, String> categoryTitles;

    public static Intent createIntent(Context context) {
        return new Intent(context, PersonalTrainerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);

        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // The theme is chosen before setContentView so that the inflated layout picks it up.
        if (AppHelper.isNightModeOn(this)) {
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        } else {
            setTheme(AppHelper.getSelectedThemeResId(this));
        }

        setContentView(AppResourceIds.LayoutRes.activity_personal_trainer);

        preferences.edit().putBoolean("test_was_opened", true).apply();
        // The launch counter grows only on a fresh start; recreation, for example after a
        // rotation, passes a non-null bundle and is not counted.
        if (savedInstanceState == null) {
            int prevValue = preferences.getInt("test_launches_count", 0);
            preferences.edit().putInt("test_launches_count", prevValue + 1).apply();
        }

        boolean arePrimaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
        questionStore = new TheoryDatabase(this, arePrimaryCategoriesChosen);

        categoryTitles = questionStore.topicNames();

        // On recreation the same questions are re-queried, in the same order, from the SQL clauses
        // saved in onSaveInstanceState, instead of drawing a new set through QuestionLoader. The
        // maps come back from the bundle.
        if (savedInstanceState != null) {
            String whereClause = savedInstanceState.getString("questions_where_clause");
            String orderByClause = savedInstanceState.getString("questions_order_by_clause");
            questions = questionStore.listQuestions(whereClause, null, orderByClause, null);
            //noinspection unchecked
            marks = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_marks");
            //noinspection unchecked
            clickedIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable(
                    "questions_clicked_ids");
            //noinspection unchecked
            shownFirstTime = (HashMap<Long, Integer>) savedInstanceState.getSerializable(
                    "questions_shown_first_time");
        } else {
            questions = QuestionLoader.loadQuestions(questionStore);
            marks = new HashMap<>();
            clickedIds = new HashMap<>();
            shownFirstTime = new HashMap<>();

            // Only questions with a zero streak get an entry; all others stay absent from
            // shownFirstTime.
            for (Question question : questions) {
                if (question.getStreak() == 0) {
                    shownFirstTime.put(question.getId(), 0);
                }
            }
        }

        toolbar = (Toolbar) findViewById(AppResourceIds.IdRes.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // The action bar is non-null here because setSupportActionBar was just called with the
            // toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Button resultsButton = (Button) findViewById(AppResourceIds.IdRes.results_button);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createResultsDialog().show();
            }
        });

        questionsPager = (OneWayViewPager) findViewById(AppResourceIds.IdRes.questions_viewpager);

        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        questionsPager.setAdapter(pagerAdapter);

        nextButton = (Button) findViewById(AppResourceIds.IdRes.next_question_button);
        // getCompoundDrawables returns one slot per side, with null for sides that have no
        // drawable, so only the slots that are set get tinted.
        for (Drawable drawable : nextButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeColor(
                        this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page, for example index 9 of 10 questions (10 < 10 is false), the
                // button opens the results dialog instead of paging forward.
                if (questionsPager.getCurrentItem() + 1 < questions.size()) {
                    questionsPager.nextPage();
                } else {
                    createResultsDialog().show();
                }
            }
        });

        flagButton = (ImageButton) findViewById(AppResourceIds.IdRes.flag_button);
        // updateFlagColor indexes into the list, so it is skipped when there are no questions.
        if (!questions.isEmpty()) {
            updateFlagColor(0);
        }

        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no questions there is nothing to flag.
                if (questions.isEmpty()) {
                    return;
                }
                int currentItemPosition = questionsPager.getCurrentItem();
                Question currentQuestion = questions.get(currentItemPosition);
                long id = currentQuestion.getId();
                boolean lastValue = currentQuestion.isFlagged();
                boolean newValue = !lastValue;
                // The flag is persisted first; then the model, the button tint and the fragment's
                // label are updated so that all four agree.
                questionStore.setFlagNow(id, newValue, true);
                currentQuestion.setFlagged(newValue);
                updateFlagColor(currentItemPosition);
                applyMarkToFragment(newValue);
            }
        });

        Button questionMarkButton = (Button) findViewById(AppResourceIds.IdRes.question_mark_button);
        questionMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentItem = questionsPager.getCurrentItem();
                // getFragmentAt returns null when the current page has no tracked fragment, and
                // then nothing is shown.
                QuestionFragment questionFragment = (QuestionFragment) pagerAdapter.getFragmentAt(currentItem);
                if (questionFragment != null) {
                    questionFragment.showExplanation();
                }
            }
        });

        questionsPager.addOnPageChangeListener(new OneWayViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each new page starts as "SKIP"; onAnswerRecorded switches the label to "NEXT"
                // once an answer is recorded.
                nextButton.setText("SKIP");
                updateFlagColor(position);
                updateTitle(position);
                if (voiceOverEnabled) {
                    speakQuestion(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // The engine is created with this activity as its init listener; onInit arrives later and
        // only then enables speech.
        voiceOverEnabled = preferences.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            tts = new TextToSpeech(this, this);
        }
    }

    /**
     * Flagged questions get flagBarItemColor, all others navBarTintColor. The position must be a
     * valid index into questions.
     */
    private void updateFlagColor(int position) {
        Question currentQuestion = questions.get(position);
        boolean marked = currentQuestion.isFlagged();
        if (marked) {
            flagButton.setColorFilter(AppHelper.getThemeColor(
                    this,
                    AppResourceIds.ColorRes.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppHelper.getThemeColor(
                    this,
                    AppResourceIds.ColorRes.navBarTintColor));
        }
    }

    /**
     * Shows or hides the flag label on the current page's fragment; does nothing if that fragment
     * is not tracked.
     */
    private void applyMarkToFragment(boolean newValue) {
        int currentItem = questionsPager.getCurrentItem();
        QuestionFragment selectedFragment = (QuestionFragment) pagerAdapter.getFragmentAt(currentItem);
        if (selectedFragment != null) {
            selectedFragment.setLabelVisible(newValue);
        }
    }

    private void updateTitle(int position) {
        long selectedQuestionCategoryId = questions.get(position).getCategoryId();
        String newTitle = categoryTitles.get(selectedQuestionCategoryId);
        toolbar.setTitle(newTitle);
    }

    /**
     * Instead of the Question objects, stores SQL clauses built from the list, so onCreate can
     * re-query the same questions in the same order. The three maps are HashMaps and are stored as
     * Serializable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String whereClause = QuestionsActivity.buildWhereClause(questions);
        String orderByClause = QuestionsActivity.buildOrderByClause(questions);
        outState.putString("questions_where_clause", whereClause);
        outState.putString("questions_order_by_clause", orderByClause);
        outState.putSerializable("questions_marks", marks);
        outState.putSerializable("questions_clicked_ids", clickedIds);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
    }

    @Override
    protected void onPause() {
        super.onPause();

        long currentTime = System.currentTimeMillis();
        // Whole seconds by integer division; for example, 125,400 ms becomes 125. The same amount
        // is added to both the app total and the test total.
        long elapsedTime = (currentTime - startTime) / DateUtils.SECOND_IN_MILLIS;
        SharedPreferences.Editor editor = preferences.edit();
        long oldOverallTimeInApp = preferences.getLong("overall_time_in_app", 0);
        editor.putLong("overall_time_in_app", oldOverallTimeInApp + elapsedTime);
        long oldOverallTimeInTests = preferences.getLong("overall_time_in_tests", 0);
        editor.putLong("overall_time_in_tests", oldOverallTimeInTests + elapsedTime);
        editor.apply();

        if (voiceOverEnabled) {
            // Speaking an empty string with QUEUE_FLUSH cuts off any utterance still playing when
            // the screen is left.
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set again on resume because onPageSelected does not fire for the page shown
        // first. updateTitle indexes into the list, so it is skipped when there are no questions.
        int currentItemPosition = questionsPager.getCurrentItem();
        if (!questions.isEmpty()) {
            updateTitle(currentItemPosition);
        }
        startTime = System.currentTimeMillis();
        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Personal Trainer)", getClass().getSimpleName());
        }
        AppHelper.appendLog(this, "Test (Personal Trainer)");
    }

    @Override
    public void onBackPressed() {
        createExitDialog().show();
    }

    @Override
    protected void onDestroy() {
        // The engine exists only when voice over was enabled in onCreate. It is stopped and then
        // shut down before the activity goes away.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    private void startSpeaking() {
        speechReady = true;
        // speakQuestion indexes into the list, so nothing is read when there are no questions.
        if (!questions.isEmpty()) {
            speakQuestion(questionsPager.getCurrentItem());
        }
    }

    /**
     * Builds the spoken text: the question, then the number of correct answers (two correct
     * answers give "Choose 2 answers."), then each non-empty answer numbered by its list position
     * plus one. Skipped empty answers therefore leave gaps in the numbering rather than shifting
     * it.
     */
    private void speakQuestion(int currentQuestionIndex) {
        StringBuilder text = new StringBuilder();
        Question currentQuestion = questions.get(currentQuestionIndex);

        text.append(currentQuestion.getText()).append('\n');

        List<Answer> answers = currentQuestion.getAnswers();
        int answersNumber = 0;
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                ++answersNumber;
            }
        }

        if (answersNumber == 1) {
            text.append("Choose 1 answer.\n");
        } else {
            text.append("Choose ").append(answersNumber).append(" answers.\n");
        }

        for (int i = 0; i < answers.size(); ++i) {
            String answerText = answers.get(i).getText();
            if (!TextUtils.isEmpty(answerText)) {
                text.append("Answer ").append(String.valueOf(i + 1)).append('.');
                text.append(answerText).append('.');
            }
        }

        speak(text.toString());
    }

    private void speak(String text) {
        if (speechReady) {
            // QUEUE_FLUSH replaces whatever is still being read, so switching pages stops the
            // previous question.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onInit(int status) {
        // Rate and accent come from preferences, defaulting to 1.0 and "GB", which gives the
        // locale en_GB. If the language fails, a toast is shown and speechReady stays false, so
        // nothing is ever spoken.
        if (status == TextToSpeech.SUCCESS) {
            float speechRate = preferences.getFloat("chosen_speech_rate", 1);
            tts.setSpeechRate(speechRate);
            String accent = preferences.getString("chosen_accent", "GB");
            int result = tts.setLanguage(new Locale("en", accent));

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                startSpeaking();
            }
        } else {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Persists the fragment's correct-attempt count for the question and relabels the next button.
     */
    @Override
    public void onAnswerRecorded(long questionId, String fullQuestionId, int correctCount) {
        nextButton.setText("NEXT");
        questionStore.setCorrectAttemptsById(questionId, correctCount);
    }

    @Override
    public void onResultRecorded(long questionId, String fullQuestionId, int value) {
        // Overwrites the 0 that getItem placed for this question when its page was created.
        marks.put(questionId, value);
    }

    @Override
    public void onAnswersChanged(long questionId, String fullQuestionId, List<Answer> answers) {
        // Replaces, rather than merges with, any earlier list stored for this question.
        List<Long> ids = new ArrayList<>();
        for (Answer answer : answers) {
            ids.add(answer.getId());
        }
        clickedIds.put(questionId, ids);
    }

    @Override
    public void onQuestionViewed(long questionId, String fullQuestionId) {
        // do nothing
    }

    @Override
    public void onResult(String result) {
        // do nothing
    }

    /**
     * "Show results" saves the scores before showResults, which finishes the activity. The button
     * colours are applied in the show listener because getButton only returns the buttons once the
     * dialog is shown.
     */
    private AlertDialog createResultsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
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
                        saveScores();
                        showResults();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getThemeAccentColor(PersonalTrainerActivity.this));
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getThemeAccentColor(PersonalTrainerActivity.this));
            }
        });

        return dialog;
    }

    /**
     * "Exit" saves the scores and then calls the superclass onBackPressed directly; going through
     * the overridden onBackPressed would only open this dialog again.
     */
    private AlertDialog createExitDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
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
                        saveScores();
                        PersonalTrainerActivity.super.onBackPressed();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getThemeAccentColor(PersonalTrainerActivity.this));
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getThemeAccentColor(PersonalTrainerActivity.this));
            }
        });

        return dialog;
    }

    private void saveScores() {
        // The answer log is keyed by the question's accepted id.
        Map<String, Object> answerLogs = new HashMap<>();
        for (Question question : questions) {
            Integer mark = marks.get(question.getId());
            // Only non-zero marks produce an answer log, keyed by the question's accepted id, with
            // the mark widened to long.
            if (mark != null && mark != 0) {
                answerLogs.put(question.getAcceptedId(), (long) mark);
            }
        }

        long timestamp = AppHelper.getCurrentAppleTimestamp();
        int correctAnswers = 0;
        int allAnswers = 0;
        // For example, marks {1, 1, 1, -1, 0} give 3 correct out of 4 answered, so the result is
        // 75.0. With nothing answered the result stays 0 rather than dividing by zero.
        for (Map.Entry<Long, Integer> entry : marks.entrySet()) {
            if (entry.getValue() > 0) ++correctAnswers;
            if (entry.getValue() != 0) ++allAnswers;
        }
        float testResult = 0.0f;
        if (allAnswers > 0) {
            testResult = 100.0f * ((float) correctAnswers / allAnswers);
        }

        long testId = questionStore.insertTestLogWithVehicle(timestamp, 0, false, testResult, true);
        // Answer logs are written only when the test log insert returns a positive id.
        if (testId > 0) {
            questionStore.insertAnswerLogs(answerLogs, timestamp);
        }
    }

    /**
     * Keeps the questions with a non-zero mark, in their original order, and passes their clauses
     * to ResultsActivity. When nothing was answered, the first question is used so the clauses
     * still name a question; this requires at least one question. finish() keeps the back button
     * from returning to this test.
     */
    private void showResults() {
        List<Long> answeredIds = new ArrayList<>(clickedIds.size());
        for (Map.Entry<Long, Integer> entry : marks.entrySet()) {
            Long key = entry.getKey();
            if (entry.getValue() != 0) {
                answeredIds.add(key);
            }
        }

        ArrayList<Question> questionsCopy = new ArrayList<>(answeredIds.size());
        for (Question question : questions) {
            if (answeredIds.contains(question.getId())) {
                questionsCopy.add(question);
            }
        }
        if (questionsCopy.isEmpty()) {
            questionsCopy.add(questions.get(0));
        }
        String whereClause = QuestionsActivity.buildWhereClause(questionsCopy);
        String orderByClause = QuestionsActivity.buildOrderByClause(questionsCopy);
        startActivity(ResultsActivity.createMockTestIntent(
                this,
                whereClause,
                orderByClause,
                marks,
                clickedIds,
                shownFirstTime,
                false,
                false,
                "Results (Personal Trainer)",
                "Test (Personal Trainer, Results)"));
        finish();
    }

    /**
     * Tracks live fragments by position so the flag and question-mark buttons can reach the page
     * currently shown.
     */
    private class QuestionPagerAdapter extends FragmentPagerBase {

        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Question currentQuestion = questions.get(position);
            QuestionFragment questionFragment = QuestionFragment.newInstance(currentQuestion, true);

            // Recording 0 when the page is created marks the question as seen but unanswered;
            // showResults and saveScores both ignore zero marks.
            marks.put(currentQuestion.getId(), 0);

            return questionFragment;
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
            // Removed on destroy so getFragmentAt never hands out a fragment that has been
            // destroyed.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

    }

}
