/*
 * Lets the user pick which practice questions to include and how many, saves each choice to the
 * "app_settings" preferences, and then starts the quiz. onCreate fills in the filter buttons and
 * the count buttons from saved preferences. Picking a filter reloads filteredQuestions from the
 * database. Picking a count sets questionCount. Both call updateExplanationText, which warns when
 * fewer questions match than were asked for. Tapping Start passes the group headers, filter index
 * and count to QuestionsActivity. In tutorial mode, a two-step overlay sequence is also shown on
 * the first layout pass, and it does not come back once skipped.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialListener;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class TestOptionsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Set on the first layout callback so that the tutorial sequence is built and shown only once,
     * even though layout changes fire many times.
     */
    private boolean tutorialShown;
    /**
     * Set only by the tutorial Skip buttons. It is saved in onSaveInstanceState so that a
     * recreated activity does not show the tutorial again.
     */
    private boolean tutorialSkippedOrCompleted;
    /**
     * Category header ids read from the launching intent. They are handed unchanged to every
     * database query and to QuestionsActivity.
     */
    private long[] selectedGroupHeaders;
    private TextView questionsExplanationView;

    private TextView allQuestionsButton;
    private TextView notSeenQuestionsButton;
    private TextView wrongQuestionsButton;
    private TextView[] questionTypeButtons;

    private TextView tenQuestionsButton;
    private TextView twentyQuestionsButton;
    private TextView thirtyQuestionsButton;
    private TextView allCountButton;
    private TextView[] questionCountButtons;

    /**
     * Questions matching the current filter. Its size feeds the "All (n)" label, the explanation
     * text and the check on the Start button.
     */
    private List<Question> filteredQuestions;
    /**
     * 0 = All, 1 = Unattempted, 2 = Wrong. The same value is passed to the database query and to
     * QuestionsActivity.
     */
    private int questionsFilterIndex;
    /**
     * 10, 20 or 30, or -1 when the "All" count is chosen. It stays 0 until the count switch in
     * onCreate runs.
     */
    private int questionCount;

    /**
     * Read once in onCreate. When it is false, analytics is never assigned, so onResume must check
     * this flag before using it.
     */
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView, because the layout is inflated with the
        // attributes of the current theme.
        if (AppHelper.isNightModeOn(TestOptionsActivity.this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getSelectedThemeResId(TestOptionsActivity.this));
        }
        setContentView(R.layout.activity_test_options);

        SharedPreferences sharedPreferences =
                getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean arePrimaryCategoriesChosen =
                sharedPreferences.getBoolean
                        ("are_primary_categories_chosen", true);
        // One shared editor is captured by every listener below. Each change is written at once
        // with apply(), which saves asynchronously.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final TheoryDatabase database = new TheoryDatabase(TestOptionsActivity.this,
                arePrimaryCategoriesChosen);


        // Tutorial mode forces the "All" filter without saving it, and it adds the overlay
        // walkthrough at the end of onCreate.
        final boolean tutorialMode =
                getIntent().getBooleanExtra("tutorial_mode", false);
        selectedGroupHeaders = getIntent().getExtras().
                getLongArray("selected_group_headers");

        // When this key is missing, the default is true, so analytics is on until the user turns
        // it off.
        analyticsEnabled =
                sharedPreferences.
                getBoolean("analytics_enabled_current_value", true);

        if (analyticsEnabled)
            analytics = FirebaseAnalytics.getInstance(this);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        questionsExplanationView = findViewById(R.id.number_of_questions_explanation_textview);

        SwitchCompat showInstantlySwitch =
                (SwitchCompat)findViewById(R.id.show_correct_answer_instantly_switch);

        // The listener is registered before setChecked below. Restoring the saved state therefore
        // also fires it once, which writes the same value back.
        showInstantlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked)
                    editor.putBoolean("show_results_instantly", true);
                else
                    editor.putBoolean("show_results_instantly", false);
                editor.apply();
            }
        });

        showInstantlySwitch.setChecked
                (sharedPreferences.getBoolean("show_results_instantly", true));


        allQuestionsButton = findViewById(R.id.all_questions_textview);
        notSeenQuestionsButton = findViewById(R.id.not_seen_questions_textview);
        wrongQuestionsButton = findViewById(R.id.wrong_questions_textview);

        // These arrays let resetTypeButtons and resetCountButtons clear a whole group in one loop.
        // They must be filled before those methods run.
        questionTypeButtons = new TextView[] {
                allQuestionsButton, notSeenQuestionsButton, wrongQuestionsButton};

        // Clears all three filter buttons to the normal cell colors before one of them is
        // highlighted from the saved preference.
        resetTypeButtons();

        allQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the filter that is already selected does nothing. This avoids a repeat
                // database query and a repeat preference write.
                if (allQuestionsButton.isSelected())
                    return;

                editor.putString("types_of_questions_included", "All");
                editor.apply();

                resetTypeButtons();
                highlightButton(allQuestionsButton);
                // Reloads the list for filter 0 and recomputes the total shown on the "All (n)"
                // count button. For example, if 240 questions match, the button reads "All (240)".
                filteredQuestions = database.retrieveQuestionsForCategories(
                            selectedGroupHeaders,
                            0,
                            -1);

                // allCountButton is assigned later in onCreate. This is not a problem, because a
                // click can only arrive after onCreate has returned.
                allCountButton.setText(
                        "All ("
                                + filteredQuestions.size()
                                + ")");


                // The index is updated before the explanation text is refreshed, so the warning
                // compares the new list size with the current count.
                questionsFilterIndex = 0;
                updateExplanationText();
            }
        });

        notSeenQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notSeenQuestionsButton.isSelected())
                    return;

                editor.putString("types_of_questions_included", "Unattempted");
                editor.apply();

                resetTypeButtons();
                highlightButton(notSeenQuestionsButton);
                filteredQuestions = database.retrieveQuestionsForCategories(
                            selectedGroupHeaders,
                            1,
                            -1);

                allCountButton.setText(
                        "All ("
                                + filteredQuestions.size()
                                + ")");

                questionsFilterIndex = 1;
                updateExplanationText();
            }
        });

        wrongQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wrongQuestionsButton.isSelected())
                    return;

                editor.putString("types_of_questions_included", "Wrong");
                editor.apply();

                resetTypeButtons();
                highlightButton(wrongQuestionsButton);
                filteredQuestions = database.retrieveQuestionsForCategories(
                            selectedGroupHeaders,
                            2,
                            -1);

                allCountButton.setText(
                        "All ("
                                + filteredQuestions.size()
                                + ")");

                questionsFilterIndex = 2;
                updateExplanationText();
            }
        });

        // In tutorial mode, the filter is always "All" no matter what preference is saved.
        // updateExplanationText is skipped here and runs later, in the count switch.
        if (tutorialMode) {
            allQuestionsButton.setSelected(true);
            highlightButton(allQuestionsButton);
            filteredQuestions = database.retrieveQuestionsForCategories(
                    selectedGroupHeaders,
                    0,
                    -1);


            questionsFilterIndex = 0;

        } else {

            // Only the exact strings written by the three filter listeners match here. Each case
            // selects its button, loads the list and sets the filter index.
            String filter = sharedPreferences.getString("types_of_questions_included", "All");
            switch (filter) {
                case "All":
                    allQuestionsButton.setSelected(true);
                    highlightButton(allQuestionsButton);

                    filteredQuestions = database.retrieveQuestionsForCategories(
                            selectedGroupHeaders,
                            0,
                            -1);
                    questionsFilterIndex = 0;
                    // questionCount is still 0 at this point, so the size check cannot be true and
                    // the explanation stays hidden until the count switch below sets the real
                    // count.
                    updateExplanationText();
                    break;

                case "Unattempted":
                    notSeenQuestionsButton.setSelected(true);
                    highlightButton(notSeenQuestionsButton);

                    filteredQuestions = database.retrieveQuestionsForCategories(
                            selectedGroupHeaders,
                            1,
                            -1);
                    questionsFilterIndex = 1;
                    updateExplanationText();
                    break;

                case "Wrong":
                    wrongQuestionsButton.setSelected(true);
                    highlightButton(wrongQuestionsButton);

                    filteredQuestions = database.retrieveQuestionsForCategories(
                            selectedGroupHeaders,
                            2,
                            -1);
                    questionsFilterIndex = 2;
                    updateExplanationText();
                    break;
            }
        }


        tenQuestionsButton = findViewById(R.id.ten_textview);
        twentyQuestionsButton = findViewById(R.id.twenty_textview);
        thirtyQuestionsButton = findViewById(R.id.thirty_textview);
        allCountButton = findViewById(R.id.all_textview);
        // filteredQuestions has already been loaded by the filter block above, so the label starts
        // with the correct total.
        allCountButton.setText(
                    "All ("
                    + filteredQuestions.size()
                    + ")"
        );

        questionCountButtons = new TextView[] {
                tenQuestionsButton, twentyQuestionsButton,
                thirtyQuestionsButton, allCountButton};

        // Clears all four count buttons before the saved count picks one to highlight.
        resetCountButtons();


        tenQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tenQuestionsButton.isSelected())
                    return;

                // The count is saved as a plain int. The "All" choice is saved as -1, and the
                // switch below reads that back.
                editor.putInt("number_of_questions", 10);
                editor.apply();

                resetCountButtons();
                highlightButton(tenQuestionsButton);
                questionCount = 10;
                updateExplanationText();
            }
        });

        twentyQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twentyQuestionsButton.isSelected())
                    return;

                editor.putInt("number_of_questions", 20);
                editor.apply();

                resetCountButtons();
                highlightButton(twentyQuestionsButton);
                questionCount = 20;
                updateExplanationText();
            }
        });

        thirtyQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thirtyQuestionsButton.isSelected())
                    return;

                editor.putInt("number_of_questions", 30);
                editor.apply();

                resetCountButtons();
                highlightButton(thirtyQuestionsButton);
                questionCount = 30;
                updateExplanationText();
            }
        });

        allCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allCountButton.isSelected())
                    return;

                // -1 stands for "all matching questions". updateExplanationText hides the warning
                // for this value, and QuestionsActivity receives the same -1.
                editor.putInt("number_of_questions", -1);
                editor.apply();

                resetCountButtons();
                highlightButton(allCountButton);
                questionCount = -1;
                updateExplanationText();
            }
        });

        // When no count has been saved, the default is 20, so the twenty button starts out
        // selected.
        int count = sharedPreferences.getInt("number_of_questions", 20);
        switch (count) {
            case 10:
                tenQuestionsButton.setSelected(true);
                highlightButton(tenQuestionsButton);
                questionCount = 10;
                updateExplanationText();
                break;
            case 20:
                twentyQuestionsButton.setSelected(true);
                highlightButton(twentyQuestionsButton);
                questionCount = 20;
                updateExplanationText();
                break;
            case 30:
                thirtyQuestionsButton.setSelected(true);
                highlightButton(thirtyQuestionsButton);
                questionCount = 30;
                updateExplanationText();
                break;
            case -1:
                allCountButton.setSelected(true);
                highlightButton(allCountButton);
                questionCount = -1;
                updateExplanationText();
                break;
        }

        final FrameLayout layout = findViewById(R.id.start_framelayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With at least one matching question, the test starts with the chosen settings
                // and this screen is finished, so Back does not return to it. With no matches, a
                // dialog is shown instead.
                if (filteredQuestions.size() > 0) {
                    Intent intent = QuestionsActivity.newIntent(
                            TestOptionsActivity.this,
                            selectedGroupHeaders,
                            questionsFilterIndex,
                            questionCount,
                            tutorialMode && !tutorialSkippedOrCompleted);

                    startActivity(intent);
                    finish();
                } else {
                    createNoQuestionsDialog().show();
                }
            }
        });


        // Restores the skip flag after recreation. Without this, rotating the device while in
        // tutorial mode would start the walkthrough again.
        if (savedInstanceState != null)
            tutorialSkippedOrCompleted = savedInstanceState.
                    getBoolean("tutorial_skipped_or_completed");

        if (tutorialSkippedOrCompleted)
            return;

        if (tutorialMode) {

            final View rootLayout = findViewById(R.id.outermost_layout);
            // The overlays need measured views for their focus areas and for the Start button's
            // screen bounds. So the tutorial is built inside a layout-change callback and not
            // directly in onCreate.
            rootLayout.addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(
                                View v,
                                int left,
                                int top,
                                int right,
                                int bottom,
                                int oldLeft,
                                int oldTop,
                                int oldRight,
                                int oldBottom) {

                            if (tutorialShown)
                                return;

                            tutorialShown = true;

                            final TutorialSequence sequence = new TutorialSequence();
                            // The first step highlights the toolbar and has no animation. Its Skip
                            // button cancels the whole sequence and records the skip so that it
                            // lasts across recreation.
                            TutorialOverlay toolbarOverlay =
                                new TutorialOverlay.TutorialOverlayBuilder(TestOptionsActivity.this)
                                    .setTarget(toolbar)
                                    .setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialListener() {
                                        @Override
                                        public void onBind(TutorialOverlay tutorialOverlay, View view) {
                                            TextView title = view.findViewById(R.id.fscv_title);

                                            title.setText("Test Options let you customise your Practice test");

                                            Button skipButton = view.findViewById(R.id.fscv_skip_button);
                                            skipButton.setOnClickListener(
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            tutorialSkippedOrCompleted = true;
                                                            sequence.dismiss();
                                                        }
                                                    }
                                            );
                                        }
                                    })
                                    .disableAnimation()
                                    .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                    .build();

                            sequence.add(toolbarOverlay);


                            // The second step highlights the Start area. closeOnTouch(false) keeps
                            // it open until the custom touch listener below closes it.
                            final TutorialOverlay startOverlay =
                                    new TutorialOverlay.TutorialOverlayBuilder(TestOptionsActivity.this)
                                            .setTarget(layout)
                                            .setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialListener() {
                                                @Override
                                                public void onBind(TutorialOverlay tutorialOverlay, View view) {
                                                    TextView title = view.findViewById(R.id.fscv_title);

                                                    title.setText("Default settings will do for now so let's just tap the Start button");

                                                    Button skipButton = view.findViewById(R.id.fscv_skip_button);
                                                    skipButton.setOnClickListener(
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    tutorialSkippedOrCompleted = true;
                                                                    sequence.dismiss();
                                                                }
                                                            }
                                                    );
                                                }
                                            })
                                            .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                            .closeOnTouch(false)
                                            .build();

                            sequence.add(startOverlay);


                            // Screen coordinates of the Start area are captured once, at the first
                            // layout. A later move or resize of the layout would not update these
                            // bounds.
                            int[] coordinates = new int[2];
                            layout.getLocationOnScreen(coordinates);
                            final int layoutLeft = coordinates[0];
                            final int layoutTop = coordinates[1];
                            final int layoutRight = layoutLeft + layout.getWidth();
                            final int layoutBottom = layoutTop + layout.getHeight();

                            // Taps inside the Start button's area close the overlay and start the test
                            startOverlay.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Only the finger lift is checked. Raw coordinates are used
                                    // because the bounds above are in screen space, not in the
                                    // overlay's own coordinates.
                                    if (MotionEvent.ACTION_UP == event.getAction()) {

                                        float x = event.getRawX();
                                        float y = event.getRawY();

                                        // Inclusive bounds check. For example, with layoutLeft 40,
                                        // width 1000 and top 1600, height 150, a lift at (500,
                                        // 1700) hides the overlay and clicks Start, while a lift
                                        // at (500, 1500) is ignored.
                                        if (x >= layoutLeft &&
                                                x <= layoutRight &&
                                                y <= layoutBottom &&
                                                y >= layoutTop) {

                                            startOverlay.dismiss();
                                            layout.performClick();
                                        }
                                    }
                                    // Every touch is consumed, so while this step is showing, only
                                    // a tap inside the Start area gets through.
                                    return true;
                                }
                            });

                            sequence.start();
                        }
                    }
            );
        }
    }

    /**
     * The title is set again on each resume. The screen is reported to analytics only when
     * analytics was enabled in onCreate, and every resume is logged through AppHelper.
     */
    @Override
    protected void onResume() {

        super.onResume();
        toolbar.setTitle("Test Options");

        if (analyticsEnabled) {

            analytics.setCurrentScreen(this, "Practice Options", TestOptionsActivity.class.getSimpleName());
        }

        AppHelper.appendLog(TestOptionsActivity.this, "Practice Options");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the skip flag is kept. The selections are already saved in preferences and are
        // re-read in onCreate.
        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkippedOrCompleted);
    }

    /**
     * Gives every filter button the theme's normal cell background and text color, and clears
     * their selected state. highlightButton then marks the chosen one.
     */
    private void resetTypeButtons() {
        for (TextView button : questionTypeButtons) {
            ((GradientDrawable)button.getBackground().mutate())
                    .setColor(AppHelper.getThemeColor(TestOptionsActivity.this,
                            R.attr.cellBackground));

            button.setTextColor(
                    AppHelper.getThemeColor(TestOptionsActivity.this, R.attr.cellTextColor));

            button.setSelected(false);
        }
    }


    /**
     * Same reset as resetTypeButtons, but for the four count buttons.
     */
    private void resetCountButtons() {
        for (TextView button : questionCountButtons) {
            ((GradientDrawable)button.getBackground().mutate())
                    .setColor(AppHelper.getThemeColor(TestOptionsActivity.this,
                            R.attr.cellBackground));

            button.setTextColor(
                    AppHelper.getThemeColor(TestOptionsActivity.this, R.attr.cellTextColor));

            button.setSelected(false);
        }
    }

    /**
     * Applies the theme's selection colors and sets the selected flag. Each button's click
     * listener checks that flag to ignore repeat taps.
     */
    private void highlightButton(TextView button) {
        ((GradientDrawable)button.getBackground().mutate())
                .setColor(AppHelper.getThemeColor(TestOptionsActivity.this,
                        R.attr.numQuestionsSelectionColor));

        button.setTextColor(
                AppHelper.getThemeColor(TestOptionsActivity.this,
                        R.attr.numQuestionsTitleColor));

        button.setSelected(true);
    }



    /**
     * Hides the warning when every matching question is wanted. Otherwise it shows the warning
     * only when fewer questions match than were requested.
     */
    private void updateExplanationText() {

        if (questionCount == -1) {
            questionsExplanationView.setVisibility(View.GONE);
            return;
        }

        // For example, with a count of 30 and 12 matching questions, the formatted text receives
        // 12 and becomes visible. With 30 or more matches, it is hidden.
        if (filteredQuestions.size() < questionCount) {
            String explanationText =
                    String.format(getString(R.string.number_of_questions_explanation_string),
                            filteredQuestions.size());

            questionsExplanationView.setText(explanationText);
            questionsExplanationView.setVisibility(View.VISIBLE);
        } else {
            questionsExplanationView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the launch intent with the two extras onCreate reads. The header array must not be
     * null, because onCreate reads it through getExtras().
     */
    public static Intent createIntent(
            Context context,
            long[] selectedHeaders,
            boolean tutorialMode) {

        Intent intent = new Intent(context, TestOptionsActivity.class);
        intent.putExtra("selected_group_headers", selectedHeaders);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.test_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The info item opens a help dialog. Any other item, including the home arrow, goes to the
        // default handling.
        if (item.getItemId() == R.id.info_item) {

            AppHelper.
            createHelpDialog(TestOptionsActivity.this,
                    R.string.test_options_help_string).show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the dialog shown when the current filter matches no questions. Cancel only dismisses
     * it. "Start test" launches with filter 0 (all questions) and tutorial mode off, keeping the
     * chosen count, then finishes this screen.
     */
    private AlertDialog createNoQuestionsDialog() {

        final AlertDialog dialog =
            new AlertDialog.Builder(TestOptionsActivity.this)
                .setTitle(R.string.no_questions_for_current_filters_in_test_options_title)
                .setMessage(R.string.no_questions_for_current_filters_in_test_options_message)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Start test", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = QuestionsActivity.newIntent(
                                TestOptionsActivity.this,
                                selectedGroupHeaders,
                                0,
                                questionCount,
                                false);

                        startActivity(intent);
                        finish();

                    }
                })
                .create();

        // The buttons exist only once the dialog is shown, so their text color is set in an
        // OnShowListener and not right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(
                                AppHelper.
                                        getThemeAccentColor(
                                                TestOptionsActivity.this));

                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(
                                AppHelper.
                                        getThemeAccentColor(
                                                TestOptionsActivity.this));
            }
        });

        return dialog;

    }
}
