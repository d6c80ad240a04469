/*
 * Shows a read-only, swipeable review of the questions a search found, opening on the one the user
 * tapped. onCreate reloads the questions from the database with the where and order-by clauses in
 * the launching Intent. A pager builds one QuestionFragment per question, and the shared questions
 * list drives the page count, flag state and spoken text. Page changes update the counter,
 * progress bar, flag tint and, when enabled, voice over. Speech starts only after TextToSpeech
 * reports success in onInit. Seconds spent on screen between onResume and onPause are added to a
 * stored total.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.Context;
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
import com.lanrizo.theorytest.startscreen.settings.SettingsResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReviseSearchResultsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SettingsResultCallback {

    private TheoryDatabase questionDatabase;
    
    /**
     * Loaded once in onCreate. The page count, flag toggling and voice over all index it by pager
     * position, so a list index and a page position always mean the same question.
     */
    private List<Question> questions;
    private CustomViewPager viewPager;
    private QuestionPagerAdapter pagerAdapter;

    private TextView questionNumberView;
    private ProgressBar progressBar;
    private ImageButton flagButton;

    private SharedPreferences preferences;

    /**
     * Set on every onResume and read in onPause, so each visible period is counted once.
     */
    private long startTime;

    private FirebaseAnalytics analytics;
    /**
     * analytics is only created when this is true, so every use of analytics is guarded by this
     * flag.
     */
    private boolean analyticsEnabled;

    private boolean voiceOverEnabled;
    private TextToSpeech tts;
    /**
     * Becomes true only after onInit succeeds and a usable language is set. speak checks it, so
     * calls made before the engine is ready do nothing, and so do calls made when voice over is
     * off and tts is null.
     */
    private boolean voiceOverReady = false;

    /**
     * Packs the clauses and the zero-based start page into extras that onCreate reads back under
     * the same keys. The position must refer to the ordering these clauses produce.
     */
    public static Intent createIntent(Context context,
                                      String whereClause,
                                      String orderByClause,
                                      int viewPagerStartPosition) {
        Intent intent = new Intent(context, ReviseSearchResultsActivity.class);
        intent.putExtra("questions_where_clause", whereClause);
        intent.putExtra("questions_order_by_clause", orderByClause);
        intent.putExtra("view_pager_start_position", viewPagerStartPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick up its colours.
        if (AppHelper.isNightModeOn(this)) {
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        } else {
            setTheme(AppHelper.getSelectedThemeResId(this));
        }

        setContentView(AppResourceIds.LayoutRes.activity_revise_search_results);

        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);

        // Firebase analytics
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        boolean arePrimaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
        // SearchResultsFragment makes the same choice from the same preference key, so the clauses
        // it built run against the same question set here.
        questionDatabase = arePrimaryCategoriesChosen ? new TheoryDatabase(this, true) : new TheoryDatabase(this, false);

        // Get properties
        Bundle extras = getIntent().getExtras();

        String whereClause = extras.getString("questions_where_clause");
        String orderByClause = extras.getString("questions_order_by_clause");

        // The order of this list decides which question each pager position shows.
        questions = questionDatabase.listQuestions(whereClause, null, orderByClause, null);

        // Set up view pager
        viewPager = (CustomViewPager) findViewById(AppResourceIds.IdRes.questions_viewpager);
        // The adapter reads questions.size(), so it is created only after the list is loaded.
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        int viewPagerStartPosition = extras.getInt("view_pager_start_position");
        // The page listener is added further down, so this initial jump fires no onPageSelected.
        // That is why the counter and flag tint are set by hand below, and why the first reading
        // happens in startVoiceOver.
        viewPager.setCurrentItem(viewPagerStartPosition);

        // Exit button
        Button exitButton = (Button) findViewById(AppResourceIds.IdRes.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviseSearchResultsActivity.super.onBackPressed();
            }
        });

        // Question number
        questionNumberView = (TextView) this.findViewById(AppResourceIds.IdRes.question_number_textview);

        // Progress bar
        progressBar = (ProgressBar) findViewById(AppResourceIds.IdRes.questions_count_progressbar);

        // setProgressTintList exists from API 21. Older versions tint the progress drawable with a
        // colour filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);
        }

        // Pager positions are zero-based and the displayed number is one-based.
        updateQuestionNumber(viewPagerStartPosition + 1);

        // Previous question button
        Button previousQuestionButton = (Button) findViewById(AppResourceIds.IdRes.previous_question_button);
        // getCompoundDrawables returns four slots (left, top, right, bottom), and empty slots are
        // null, hence the check.
        for (Drawable drawable : previousQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.previousPage();
            }
        });

        // Next question button
        Button nextQuestionButton = (Button) findViewById(AppResourceIds.IdRes.next_question_button);
        for (Drawable drawable : nextQuestionButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPage = viewPager.getCurrentItem();
                // With 10 questions on page 9, 9 + 1 < 10 fails and a toast shows instead of
                // paging. The previous button has no matching check.
                if (currentPage + 1 < questions.size()) {
                    viewPager.nextPage();
                } else {
                    Toast.makeText(ReviseSearchResultsActivity.this, "No more questions", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Flag button
        flagButton = (ImageButton) findViewById(AppResourceIds.IdRes.flag_button);

        updateFlagButton(viewPagerStartPosition);

        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPosition = viewPager.getCurrentItem();

                Question question = questions.get(currentPosition);

                long questionId = question.getId();
                // The database is written first and the in-memory Question updated after, so the
                // list matches the stored flag when the tint and label are refreshed.
                boolean flag = !question.isFlagged(); //flag it if it's not flagged and vice versa
                questionDatabase.setFlagNow(questionId, flag, true);
                question.setFlagged(flag);

                // Update flag
                updateFlagButton(currentPosition);

                // Update "Flagged" label
                updateQuestionLabel(flag);
            }
        });

        // Explanation button
        Button explanationButton = (Button) findViewById(AppResourceIds.IdRes.question_mark_button);
        explanationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get visible question fragment
                int currentPosition = viewPager.getCurrentItem();
                // getFragmentAt returns null when the adapter currently holds no fragment for that
                // position, so the tap is ignored.
                QuestionFragment questionFragment = (QuestionFragment) pagerAdapter.getFragmentAt(currentPosition);

                if (questionFragment != null) {
                    questionFragment.showExplanation();
                }
            }
        });

        // Listen for ViewPager page changes to modify those multiple views that are connected to it
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // The position is passed on to each helper, so the counter, tint and reading all
                // follow the newly selected page.
                updateQuestionNumber(position + 1);
                updateFlagButton(position);
                if (voiceOverEnabled) {
                    readQuestion(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Voice over
        voiceOverEnabled = preferences.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            // The activity is its own listener. onInit arrives later, and speech stays off until
            // it does.
            tts = new TextToSpeech(this, this);
        }
    }

    /**
     * The counter and progress bar are filled from the adapter count. The percent is truncated:
     * question 3 of 8 gives 3 * 100 / 8 = 37.5, shown as 37.
     */
    private void updateQuestionNumber(int questionNumber) {
        int numberOfQuestions = pagerAdapter.getCount();
        String text = String.format(getString(AppResourceIds.StringRes.question_number), questionNumber, numberOfQuestions);
        questionNumberView.setText(text);

        int progress = (int) ((float) questionNumber * 100 / numberOfQuestions);
        progressBar.setProgress(progress);
    }

    private void updateFlagButton(int position) {
        // Tints the flag icon from the list copy, which the flag button keeps in step with the
        // database.
        Question question = questions.get(position);

        if (question.isFlagged()) {
            flagButton.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppHelper.getThemeColor(this, AppResourceIds.ColorRes.navBarTintColor));
        }
    }

    /**
     * Only the fragment currently shown is updated. Other pages get their label state when getItem
     * rebuilds them from the updated questions list.
     */
    private void updateQuestionLabel(boolean labelVisible) {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment questionFragment = (QuestionFragment) pagerAdapter.getFragmentAt(currentPosition);

        if (questionFragment != null) {
            questionFragment.setLabelVisible(labelVisible);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store overall time user spent in the app
        long currentSessionTimeInApp = (System.currentTimeMillis() - startTime) / 1000; //in seconds
        long previousSessionsTimeInApp = preferences.getLong("overall_time_in_app", 0);
        long newOverallTimeInApp = previousSessionsTimeInApp + currentSessionTimeInApp;

        preferences.edit().putLong("overall_time_in_app", newOverallTimeInApp).apply();

        // If voice over is enabled, stop it
        if (voiceOverEnabled) {
            // With QUEUE_FLUSH, speaking an empty string discards whatever is playing. Nothing
            // happens if the engine never became ready.
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();

        // Analytics start
        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Test (Search)", getClass().getSimpleName());
        }
        AppHelper.appendLog(this, "Test (Search)");
        // Analytics end
    }

    @Override
    protected void onDestroy() {
        // tts exists only when voice over was enabled. stop and shutdown release the engine before
        // the activity goes away.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter destroys fragments that scroll off screen. The map keeps only the
     * live ones, keyed by position, so the activity can reach the fragment of the visible page.
     */
    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        private HashMap<Integer, Fragment> fragments = new HashMap<>();

        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment gets the current Question from the list, including any flag change
            // made earlier.
            return QuestionFragment.newInstance(questions.get(position));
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
            // The entry is removed before the fragment is torn down, so the map never hands out a
            // destroyed fragment.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }
    }

    // Start - Voice Over related functionality
    private void startVoiceOver() {
        // Reads the current page straight away, since onPageSelected only fires on later page
        // changes.
        voiceOverReady = true;
        readQuestion(viewPager.getCurrentItem());
    }

    /**
     * Builds the spoken text in three parts: the question, how many answers to choose, then the
     * numbered answers.
     */
    private void readQuestion(int position) {
        StringBuilder stringBuilder = new StringBuilder();

        Question question = questions.get(position);
        stringBuilder.append(question.getText());
        stringBuilder.append('\n');

        // Pronounce answer instructions
        int correctAnswersCount = 0;

        List<Answer> answers = question.getAnswers();
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                correctAnswersCount++;
            }
        }

        // The number to choose is the count of correct answers. One gives "Choose 1 answer.", two
        // gives "Choose 2 answers.", and zero also takes the plural branch.
        if (correctAnswersCount == 1) {
            stringBuilder.append("Choose 1 answer.\n");
        } else {
            stringBuilder.append("Choose ");
            stringBuilder.append(correctAnswersCount);
            stringBuilder.append(" answers.\n");
        }

        for (int i = 0; i < answers.size(); i++) {
            String answerText = answers.get(i).getText();
            // Answers with empty text, such as image-only answers, are skipped, but numbering
            // still counts them. If the second answer is skipped, the third is still read as
            // "Answer 3.".
            if (!TextUtils.isEmpty(answerText)) {
                stringBuilder.append("Answer ");
                stringBuilder.append(String.valueOf(i + 1));
                stringBuilder.append('.');
                stringBuilder.append(answerText);
                stringBuilder.append('.');
            }
        }

        speak(stringBuilder.toString());
    }

    @SuppressWarnings("deprecation")
    private void speak(String textToRead) {
        if (voiceOverReady) {
            // QUEUE_FLUSH drops anything still being spoken, so fast paging never queues readings.
            // This three-argument form is deprecated, hence the suppression above.
            tts.speak(textToRead, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onResult(String key) { }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Set user preferred speech rate
            float speechRate = preferences.getFloat("chosen_speech_rate", (float) 1.0);
            tts.setSpeechRate(speechRate);

            String chosenAccent = preferences.getString("chosen_accent", "GB");
            // The stored value becomes the country part of an English locale, so the default "GB"
            // gives en_GB.
            int result = tts.setLanguage(new Locale("en", chosenAccent));

            // On a language failure voiceOverReady stays false, so every later speak call is
            // silent for this activity.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(ReviseSearchResultsActivity.this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                startVoiceOver();
            }
        } else {
            Toast.makeText(ReviseSearchResultsActivity.this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }
    // End - Voice Over related functionality
}
