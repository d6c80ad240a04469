/*
 * Runs a quiz over the questions of the case studies passed in the launching intent, with one
 * question per pager page, and shows a case study's scenario whenever the pager moves onto a
 * question from a different case study. onCreate builds an SQL IN filter and a CASE ordering from
 * the question ids, so the database returns the questions in the order of the selected case
 * studies. It then either creates the per-question maps of marks, clicked answer ids and
 * first-shown flags, or restores them from saved state. Question fragments fill those maps through
 * the answer-listener callbacks, and saveMarks turns them into a test log and answer logs before
 * results are shown or the screen is left. Text-to-speech can read each question aloud once it has
 * initialised.
 */
package com.lanrizo.theorytest.case_studies;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.settings.SettingsResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("all")
public class CaseStudiesQuestionsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
        QuestionFragment.AnswerListener, SettingsResultCallback {

    /**
     * Loaded once in onCreate in the order set by orderClause; a pager position is an index into
     * this list.
     */
    private List<Question> questions;
    /**
     * Maps a question's database id to the result last reported by onResultRecorded. A fresh start
     * sets every loaded question to 0; saveMarks counts a positive value as passed and any nonzero
     * value as started.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Maps a question's database id to the answer ids last reported for it by onAnswersChanged;
     * empty on a fresh start.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Holds only the questions whose streak was 0 when loaded, each mapped to 0, and is handed on
     * to the results screen.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Kept along with orderClause so the results screen can reload the same questions in the same
     * order.
     */
    private String whereClause;
    private String orderClause;

    private CustomViewPager viewPager;
    private CaseStudyPagerAdapter pagerAdapter;
    private TextView questionNumberText;
    private ProgressBar progressBar;

    private boolean voiceOverEnabled;
    private TextToSpeech tts;

    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;
    private SharedPreferences caseStudiesPrefs;
    private SharedPreferences appSettings;
    private TheoryDatabase database;

    /**
     * Replaced in onCreate by the list read from the intent extra.
     */
    private ArrayList<CaseStudy> selectedCaseStudies = new ArrayList<>();
    /**
     * Maps an accepted question id to the case study that contains it; it is filled while the
     * clauses are built and later used to find each page's scenario.
     */
    private HashMap<String, CaseStudy> caseStudyByQuestionId = new HashMap<>();
    /**
     * The case study whose scenario was shown last; it is null until the first dialog, so the
     * first question always gets one.
     */
    private CaseStudy lastCaseStudy = null;
    /**
     * Set in onResume and read in onPause, so each pause adds only the time since the last resume.
     */
    private long startTime;
    /**
     * Checked before each page change; while it is false, leaving a page first calls
     * saveCurrentAnswer.
     */
    private boolean answerSaved = true;
    /**
     * Becomes true only after onInit succeeds with a supported language, so speak does nothing
     * before the engine is ready.
     */
    private boolean voiceOverActive = false;

    public CaseStudiesQuestionsActivity() {
    }

    /**
     * onCreate reads the list back under the same extra key, so the two keys must stay equal.
     */
    public static Intent newIntent(Context context, ArrayList<CaseStudy> selectedCaseStudies) {
        Intent intent = new Intent(context, CaseStudiesQuestionsActivity.class);
        intent.putParcelableArrayListExtra("selected_case_studies", selectedCaseStudies);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = appSettings.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // The theme has to be applied before setContentView inflates the layout, or the views
        // would not pick it up.
        if (AppHelper.isNightModeOn(this))
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        else
            setTheme(AppHelper.getSelectedThemeResId(this));

        setContentView(AppResourceIds.LayoutRes.activity_case_studies_questions);

        appSettings.edit().putBoolean("test_was_opened", true).apply();

        // A launch is counted only on a fresh start, so a rotation or a restore does not count it
        // twice.
        if (savedInstanceState == null) {
            int openCount = appSettings.getInt("test_launches_count", 0);
            openCount++;
            appSettings.edit().putInt("test_launches_count", openCount).apply();
        }

        boolean primaryCategoriesChosen = appSettings.getBoolean("are_primary_categories_chosen", true);
        caseStudiesPrefs = getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
        database = new TheoryDatabase(this, primaryCategoriesChosen);

        selectedCaseStudies = getIntent().getExtras().getParcelableArrayList("selected_case_studies");

        // For selected case studies with question ids A, B and then C, the loop produces
        // "accepted_id IN ('A','B','C')" and "CASE WHEN accepted_id LIKE 'A' THEN 0 WHEN ... LIKE
        // 'C' THEN 2 END ASC", so rows sort by their place in the selection.
        StringBuilder where = new StringBuilder();
        StringBuilder orderBy = new StringBuilder();

        where.append("accepted_id")
                .append(" IN (");

        // keeps the questions in the order of the selected case studies
        orderBy.append("CASE ");

        int arrayIndex = 0;
        for (CaseStudy caseStudy : selectedCaseStudies) {
            for (CaseStudyQuestion question : caseStudy.getQuestions()) {
                String acceptedQuestionId = question.getId();
                // If one id occurs in two selected case studies, this map keeps the later one,
                // while the first matching WHEN in the CASE decides its order.
                caseStudyByQuestionId.put(acceptedQuestionId, caseStudy);

                where.append('\'')
                        .append(acceptedQuestionId)
                        .append('\'')
                        .append(',');

                orderBy.append(" WHEN ")
                        .append("accepted_id")
                        .append(" LIKE ")
                        .append('\'')
                        .append(acceptedQuestionId)
                        .append('\'')
                        .append(" THEN ")
                        .append(arrayIndex++);
            }
        }

        // Replaces the final character, the comma after the last id, with the closing parenthesis.
        String strWhere = where
                .replace(where.length() - 1, where.length(), ")")
                .toString();

        String strOrderBy = orderBy
                .append(" END ASC")
                .toString();

        whereClause = strWhere;
        orderClause = strOrderBy;

        questions = database.listQuestions(strWhere, null, strOrderBy, null);
        for (Question question : questions) {
            // Finds the owning case study by accepted id, then that study's own question entry,
            // and copies its case study id onto the loaded Question.
            int caseStudyId = caseStudyByQuestionId.get(question.getAcceptedId()).findQuestion(question.getAcceptedId()).getCaseStudyId();
            question.setCaseStudyId(caseStudyId);
        }

        // On a restore, the three maps come back under the keys written in onSaveInstanceState, so
        // those keys must match.
        if (savedInstanceState == null) {
            marks = new HashMap<>();
            for (Question q : questions) {
                marks.put(q.getId(), 0);
            }

            clickedIds = new HashMap<>();

            shownFirstTime = new HashMap<>();
            for (Question q : questions) {
                // Only questions with a zero streak are entered.
                if (q.getStreak() == 0) {
                    shownFirstTime.put(q.getId(), 0);
                }
            }

        } else {
            marks = (HashMap<Long, Integer>)
                    savedInstanceState.getSerializable("questions_marks");

            clickedIds = (HashMap<Long, List<Long>>)
                    savedInstanceState.getSerializable("questions_clicked_ids");

            shownFirstTime = (HashMap<Long, Integer>)
                    savedInstanceState.getSerializable("questions_shown_first_time");
        }

        viewPager = findViewById(AppResourceIds.IdRes.questions_viewpager);
        // The adapter reads questions for its count and pages, so it must be set only after the
        // questions are loaded.
        pagerAdapter = new CaseStudyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        questionNumberText = findViewById(AppResourceIds.IdRes.question_number_textview);
        progressBar = findViewById(AppResourceIds.IdRes.questions_count_progressbar);
        // From Lollipop the bar takes a tint list; older versions colour the progress drawable
        // with a filter in SRC_IN mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressBar.setProgressTintList(ColorStateList.valueOf(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor)));
        else
            progressBar.getProgressDrawable().setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);

        // Both calls index into or divide by the question count, so they are skipped when no
        // question was loaded.
        if (!questions.isEmpty()) {
            updateQuestionNumber(1);
            // The pager does not fire onPageSelected for the page it starts on, so the first
            // counter and the first scenario are set here.
            showCaseStudyDialog(0);
        }

        final Button exitButton = findViewById(AppResourceIds.IdRes.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final Button resultsButton = findViewById(AppResourceIds.IdRes.results_button);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the next button on the last page, this saves and shows results without
                // asking for confirmation.
                saveMarks();
                showResults();
            }
        });

        final Button previousButton = findViewById(AppResourceIds.IdRes.previous_question_button);
        final Drawable[] previousButtonIcons = previousButton.getCompoundDrawables();
        for (Drawable icon : previousButtonIcons) {
            if (icon != null)
                icon.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
        }
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!answerSaved)
                    saveCurrentAnswer();
                viewPager.previousPage();
            }
        });

        final Button nextButton = findViewById(AppResourceIds.IdRes.next_question_button);
        final Drawable[] nextButtonIcons = nextButton.getCompoundDrawables();
        for (Drawable icon : nextButtonIcons) {
            if (icon != null)
                icon.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page, next does not page on; it asks whether to show results.
                if (viewPager.getCurrentItem() + 1 < questions.size()) {
                    if (!answerSaved)
                        saveCurrentAnswer();
                    viewPager.nextPage();
                } else {
                    buildResultsDialog().show();
                }
            }
        });

        final Button scenarioButton = findViewById(AppResourceIds.IdRes.scenario_button);
        scenarioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the current page's scenario on request, whatever lastCaseStudy holds.
                int position = viewPager.getCurrentItem();
                String acceptedId = questions.get(position).getAcceptedId();
                CaseStudy caseStudy = caseStudyByQuestionId.get(acceptedId);
                buildScenarioDialog(caseStudy.getScenario()).show();
            }
        });

        final Button questionMarkButton = findViewById(AppResourceIds.IdRes.question_mark_button);
        questionMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // The fragment is null when the page is not currently instantiated, and then the
                // tap does nothing.
                QuestionFragment questionFragment = (QuestionFragment) pagerAdapter.getQuestionFragment(position);
                if (questionFragment != null)
                    questionFragment.showExplanation();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateQuestionNumber(position + 1);

                if (position == 0) {
                    previousButton.setEnabled(false);
                } else {
                    previousButton.setEnabled(true);
                }

                // If pages 0 to 2 belong to study A and pages 3 and 4 to study B, moving from page
                // 2 to page 3 shows B's scenario, and moving back to page 2 shows A's again.
                showCaseStudyDialog(position);

                // speak still checks voiceOverActive, so nothing is said before initialisation
                // finishes.
                if (voiceOverEnabled)
                    speakQuestion(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Runs as soon as a swipe starts, before the page changes, so getCurrentItem still
                // names the page being left.
                if (state == ViewPager.SCROLL_STATE_DRAGGING && !answerSaved)
                    saveCurrentAnswer();
            }
        });

        // Creating the engine starts an asynchronous initialisation that reports back to onInit on
        // this activity.
        voiceOverEnabled = appSettings.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled)
            tts = new TextToSpeech(this, this);
    }

    private void showCaseStudyDialog(int position) {
        String acceptedId = questions.get(position).getAcceptedId();
        CaseStudy caseStudy = caseStudyByQuestionId.get(acceptedId);
        // This depends on CaseStudy.equals to tell whether the new page belongs to the study shown
        // last.
        if (lastCaseStudy == null || !lastCaseStudy.equals(caseStudy)) {
            buildScenarioDialog(caseStudy.getScenario()).show();
            lastCaseStudy = caseStudy;
        }
    }

    /**
     * For question 3 of 8, the percentage is 3 * 100 / 8 = 37.5 and the bar is set to 37; the last
     * question reaches 100.
     */
    private void updateQuestionNumber(int questionNumber) {
        int total = pagerAdapter.getCount();
        String questionNumberString = String.format(getString(AppResourceIds.StringRes.question_number), questionNumber, total);
        questionNumberText.setText(questionNumberString);
        float percent = (float) questionNumber * 100 / total;
        progressBar.setProgress((int) percent);
    }

    /**
     * Tells the fragment on the current page to cancel its pending submit, if that fragment is
     * live.
     */
    private void saveCurrentAnswer() {
        int position = viewPager.getCurrentItem();
        QuestionFragment questionFragment = (QuestionFragment) pagerAdapter.getQuestionFragment(position);
        if (questionFragment != null)
            questionFragment.cancelPendingSubmit();
    }

    /**
     * Only questions with a nonzero mark go into the answer logs, keyed by accepted id plus the
     * "CaseStudy" suffix that saveCaseStudyValue also uses.
     */
    private void saveMarks() {
        Map<String, Object> answerLogs = new HashMap<>();
        for (Question question : questions) {
            Integer value = marks.get(question.getId());
            if (value != null && value != 0) {
                String key = question.getAcceptedId() + "CaseStudy";
                answerLogs.put(key, value.longValue());
            }
        }

        // The test log and the answer logs share this timestamp.
        long dateTime = AppHelper.getCurrentAppleTimestamp();

        int succeededCount = 0;
        int startedCount = 0;
        float percentageCompleted = 0.0f;

        // For marks of 1, a negative value, 0 and 2, two questions count as succeeded and three as
        // started, which gives about 66.7 percent.
        for (Map.Entry<Long, Integer> entry : marks.entrySet()) {
            if (entry.getValue() > 0)
                succeededCount++;
            if (entry.getValue() != 0)
                startedCount++;
        }
        // With no started question, the division is skipped and the percentage stays 0.
        if (startedCount != 0) {
            percentageCompleted = ((float) succeededCount / startedCount) * 100f;
        }

        // Answer logs are written only when the test log insert returns a positive id.
        long testId = database.insertTestLogWithVehicle(dateTime, 0, false, percentageCompleted, true);
        if (testId > 0) {
            database.insertAnswerLogs(answerLogs, dateTime);
        }
    }

    /**
     * The maps, the clauses and the selection are passed on so the results screen can rebuild the
     * same test; finish removes this screen from the back stack.
     */
    private void showResults() {
        Intent intent = ResultsActivity.createCaseStudiesIntent(this,
                whereClause, orderClause, marks,
                clickedIds, shownFirstTime,
                selectedCaseStudies,
                "Results (Case Study)",
                "Test (Case Study, Results)");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("questions_marks", marks);
        outState.putSerializable("questions_clicked_ids", clickedIds);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds the seconds since the last onResume to both the in-app total and the in-tests
        // total.
        long secondsSpent = (System.currentTimeMillis() - startTime) / 1000;
        SharedPreferences.Editor editor = appSettings.edit();
        long timeSpentTotal = appSettings.getLong("overall_time_in_app", 0) + secondsSpent;
        editor.putLong("overall_time_in_app", timeSpentTotal);
        timeSpentTotal = appSettings.getLong("overall_time_in_tests", 0) + secondsSpent;
        editor.putLong("overall_time_in_tests", timeSpentTotal);
        editor.apply();

        // An empty utterance with QUEUE_FLUSH cuts off any speech still playing when the screen is
        // paused.
        if (voiceOverEnabled)
            speak("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();

        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Case Study)", CaseStudiesQuestionsActivity.class.getSimpleName());
        }

        AppHelper.appendLog(this, "Test (Case Study)");
    }

    @Override
    public void onBackPressed() {
        buildExitDialog().show();
    }

    @Override
    protected void onDestroy() {
        // tts stays null when voice over was off at creation.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            float speechRate = appSettings.getFloat("chosen_speech_rate", 1.0f);
            tts.setSpeechRate(speechRate);

            String countryCode = appSettings.getString("chosen_accent", "GB");
            // The voice is English with the saved country code, and GB when none is saved.
            Locale voiceLocale = new Locale("en", countryCode);

            int result = tts.setLanguage(voiceLocale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                enableVoiceOver();
            }
        } else {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Speaks the current page at once, because no page change will happen to trigger it.
     */
    private void enableVoiceOver() {
        voiceOverActive = true;
        speakQuestion(viewPager.getCurrentItem());
    }

    /**
     * For a question with two correct answers, the text gets "Choose 2 answers."; answers with
     * empty text are skipped, but the numbers keep their list positions, so spoken numbers match
     * the on-screen order.
     */
    private void speakQuestion(int position) {
        StringBuilder sb = new StringBuilder();
        Question question = questions.get(position);
        sb.append(question.getText()).append('\n');

        List<Answer> answers = question.getAnswers();

        int correctAnswers = 0;
        for (Answer answer : answers)
            if (answer.isCorrect())
                correctAnswers++;
        if (correctAnswers == 1) {
            sb.append("Choose 1 answer.\n");
        } else {
            sb.append("Choose ").append(correctAnswers).append(" answers.\n");
        }

        for (int i = 0; i < answers.size(); ++i) {
            String answer = answers.get(i).getText();
            if (!TextUtils.isEmpty(answer))
                sb.append("Answer ").append(String.valueOf(i + 1)).append('.').append(answer).append('.');
        }
        String utterance = sb.toString();
        speak(utterance);
    }

    private void speak(String utterance) {
        if (voiceOverActive) {
            tts.speak(utterance, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onQuestionViewed(long questionId, String acceptedQuestionId) {

    }

    // just save, and don't mark
    @Override
    public void onAnswerRecorded(long questionId, String acceptedQuestionId, int correctAnswersCount) {
        // Stores the count in the database under the suffixed id; marks change only through
        // onResultRecorded.
        saveCaseStudyValue(acceptedQuestionId, correctAnswersCount);
    }

    @Override
    public void onResultRecorded(long questionId, String acceptedQuestionId, int result) {
        // A later result for the same question replaces the earlier one.
        marks.put(questionId, result);
    }

    @Override
    public void onAnswersChanged(long questionId, String acceptedQuestionId, List<Answer> answers) {
        // Each call replaces the question's whole list with the answers just reported.
        List<Long> answersIds = new ArrayList<>();
        for (Answer answer : answers)
            answersIds.add(answer.getId());
        clickedIds.put(questionId, answersIds);
    }

    public void saveCaseStudyValue(String questionId, int value) {
        // The same "CaseStudy" suffix is used as the key in saveMarks and read back by
        // getCaseStudyValue.
        questionId += "CaseStudy";
        database.setCorrectAttempts(questionId, value);
    }

    public static int getCaseStudyValue(SharedPreferences caseStudiesPrefs, String questionId) {
        // Reads from the preferences passed in and returns 0 when no value is stored for the id.
        return caseStudiesPrefs.getInt(questionId + "CaseStudy", 0);
    }

    @Override
    public void onResult(String requestKey) {

    }

    @SuppressWarnings("ConstantConditions")
    private AlertDialog buildResultsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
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
                        saveMarks();
                        showResults();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getThemeAccentColor(CaseStudiesQuestionsActivity.this));
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getThemeAccentColor(CaseStudiesQuestionsActivity.this));
            }
        });

        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    private AlertDialog buildExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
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
                        saveMarks();
                        // Calls the superclass directly, because this class's onBackPressed would
                        // only open the dialog again.
                        CaseStudiesQuestionsActivity.super.onBackPressed();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getThemeAccentColor(CaseStudiesQuestionsActivity.this));
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getThemeAccentColor(CaseStudiesQuestionsActivity.this));
            }
        });

        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    private AlertDialog buildScenarioDialog(String scenario) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Scenario")
                .setMessage(scenario)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getThemeAccentColor(CaseStudiesQuestionsActivity.this));
            }
        });

        return dialog;
    }

    /**
     * Fragments are tracked by position so the buttons can reach the live fragment. An entry is
     * added when a page is built or restored and removed when it is destroyed.
     */
    public class CaseStudyPagerAdapter extends FragmentStatePagerAdapter {
        private HashMap<Integer, Fragment> fragmentsByPosition = new HashMap<>();

        public CaseStudyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment for the question at that position.
            return QuestionFragment.newInstance(questions.get(position), true);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also reached for pages the pager restores from saved state without calling getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentsByPosition.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the superclass runs, so getQuestionFragment never
            // returns a page that is being torn down.
            fragmentsByPosition.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getQuestionFragment(int position) {
            return fragmentsByPosition.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows the loaded question list.
            return questions.size();
        }
    }

}
