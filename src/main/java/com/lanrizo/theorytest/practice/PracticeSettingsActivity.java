/*
 * Edits the practice preferences stored in "app_settings": showing results instantly, the question
 * count per session, use of the intelligent algorithm, which question types are included, and
 * after how many correct answers in a row a question is ignored. For each control, onCreate first
 * attaches a listener that writes the preference with apply, then sets the control from the stored
 * value; setting the control can fire that listener, which writes back the same value. The ignore
 * threshold is picked in IgnoreQuestionsDialogFragment and comes back through onIgnoreSelected.
 * onResume and onPause together add the seconds spent on this screen to the "overall_time_in_app"
 * counter.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.SegmentedGroup;

public class PracticeSettingsActivity extends AppCompatActivity implements IgnoreQuestionsDialogFragment.IgnoreSelectionListener {

    /**
     * Kept as a field because updateIgnoreLabel and onIgnoreSelected change it after onCreate has
     * returned.
     */
    private TextView ignoreQuestionsText;
    private SharedPreferences preferences;
    /**
     * Set in onResume and read in onPause to measure how long the screen was visible.
     */
    private long startTime;

    public static Intent createIntent(Context context) {
        return new Intent(context, PracticeSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResourceIds.LayoutRes.activity_practice_settings);

        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        // A single editor is shared by every listener below, and each listener calls apply after
        // its put.
        final SharedPreferences.Editor editor = preferences.edit();

        Toolbar toolbar = (Toolbar) findViewById(AppResourceIds.IdRes.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar only returns a bar after setSupportActionBar has been called.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setTitle("Practice settings");

        SwitchCompat showResultsSwitch = (SwitchCompat) findViewById(AppResourceIds.IdRes.show_results_instantly_switch);
        showResultsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is stored as is; when the key is absent it is read back as
                // true.
                if (isChecked) {
                    editor.putBoolean("show_results_instantly", true);
                } else {
                    editor.putBoolean("show_results_instantly", false);
                }

                editor.apply();
            }
        });
        boolean shouldResultsBeShownInstantly = preferences.getBoolean("show_results_instantly", true);
        showResultsSwitch.setChecked(shouldResultsBeShownInstantly);

        SegmentedGroup numberOfQuestionsGroup = (SegmentedGroup) findViewById(AppResourceIds.IdRes.number_of_questions_segmentedgroup);
        numberOfQuestionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio id maps to a fixed count: 10, 20 or 30, or -1 for the all option.
                if (checkedId == AppResourceIds.IdRes.ten_radiobutton) {
                    editor.putInt("number_of_questions", 10);
                } else if (checkedId == AppResourceIds.IdRes.twenty_radiobutton) {
                    editor.putInt("number_of_questions", 20);
                } else if (checkedId == AppResourceIds.IdRes.thirty_radiobutton) {
                    editor.putInt("number_of_questions", 30);
                } else if (checkedId == AppResourceIds.IdRes.all_radiobutton) {
                    // -1 stands for all questions
                    editor.putInt("number_of_questions", -1);
                }

                editor.apply();
            }
        });
        // The default is 20. A stored value other than -1, 10, 20 or 30 falls into the default
        // branch, which checks no button.
        int numberOfQuestions = preferences.getInt("number_of_questions", 20);

        switch (numberOfQuestions) {
            case -1:
                RadioButton allRadioButton = (RadioButton) numberOfQuestionsGroup.findViewById(AppResourceIds.IdRes.all_radiobutton);
                allRadioButton.setChecked(true);
                break;

            case 10:
                RadioButton tenRadioButton = (RadioButton) numberOfQuestionsGroup.findViewById(AppResourceIds.IdRes.ten_radiobutton);
                tenRadioButton.setChecked(true);
                break;

            case 20:
                RadioButton twentyRadioButton = (RadioButton) numberOfQuestionsGroup.findViewById(AppResourceIds.IdRes.twenty_radiobutton);
                twentyRadioButton.setChecked(true);
                break;

            case 30:
                RadioButton thirtyRadioButton = (RadioButton) numberOfQuestionsGroup.findViewById(AppResourceIds.IdRes.thirty_radiobutton);
                thirtyRadioButton.setChecked(true);
                break;

            default:
                break;
        }

        SwitchCompat useIntelligentAlgorithmSwitch = (SwitchCompat) findViewById(AppResourceIds.IdRes.use_intelligent_algorithm_switch);
        final LinearLayout noIntelligentAlgorithmParent = (LinearLayout) findViewById(AppResourceIds.IdRes.no_intelligent_algorithm_linearlayout);
        // Turning the switch on hides the no-intelligent-algorithm section and turning it off
        // shows it, in the same step as the preference is written.
        useIntelligentAlgorithmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("use_intelligent_algorithm", true);
                    editor.apply();

                    noIntelligentAlgorithmParent.setVisibility(View.GONE);
                } else {
                    editor.putBoolean("use_intelligent_algorithm", false);
                    editor.apply();

                    noIntelligentAlgorithmParent.setVisibility(View.VISIBLE);
                }
            }
        });
        boolean shouldUseIntelligentAlgorithm = preferences.getBoolean("use_intelligent_algorithm", true);
        useIntelligentAlgorithmSwitch.setChecked(shouldUseIntelligentAlgorithm);

        // setChecked does not call the listener when the state is unchanged, so the section's
        // visibility is also set here from the stored value.
        if (shouldUseIntelligentAlgorithm) {
            noIntelligentAlgorithmParent.setVisibility(View.GONE);
        } else {
            noIntelligentAlgorithmParent.setVisibility(View.VISIBLE);
        }

        SegmentedGroup typesOfQuestionsIncluded = (SegmentedGroup) findViewById(AppResourceIds.IdRes.type_of_questions_included_segmentedgroup);
        final TextView ignoreQuestionsTitleText = (TextView) findViewById(AppResourceIds.IdRes.ignore_questions_title_textview);
        ignoreQuestionsText = (TextView) findViewById(AppResourceIds.IdRes.ignore_questions_textview);
        // Only "All" shows the ignore title and label; "Unattempted" and "Wrong" hide both. The
        // stored strings must match the cases of the switch below.
        typesOfQuestionsIncluded.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == AppResourceIds.IdRes.include_all_radiobutton) {
                    editor.putString("types_of_questions_included", "All");
                    ignoreQuestionsTitleText.setVisibility(View.VISIBLE);
                    ignoreQuestionsText.setVisibility(View.VISIBLE);
                } else if (checkedId == AppResourceIds.IdRes.unattempted_radiobutton) {
                    editor.putString("types_of_questions_included", "Unattempted");
                    ignoreQuestionsTitleText.setVisibility(View.GONE);
                    ignoreQuestionsText.setVisibility(View.GONE);
                } else if (checkedId == AppResourceIds.IdRes.wrong_radiobutton) {
                    editor.putString("types_of_questions_included", "Wrong");
                    ignoreQuestionsTitleText.setVisibility(View.GONE);
                    ignoreQuestionsText.setVisibility(View.GONE);
                }
                editor.apply();
            }
        });
        // The default is "All". An unknown string checks no button and leaves the ignore views as
        // the layout declares them.
        String typesOfQuestionsToInclude = preferences.getString("types_of_questions_included", "All");
        switch (typesOfQuestionsToInclude) {
            case "All":
                RadioButton includeAllRadioButton = (RadioButton) typesOfQuestionsIncluded.findViewById(AppResourceIds.IdRes.include_all_radiobutton);
                includeAllRadioButton.setChecked(true);
                ignoreQuestionsTitleText.setVisibility(View.VISIBLE);
                ignoreQuestionsText.setVisibility(View.VISIBLE);
                break;

            case "Unattempted":
                RadioButton unattemptedRadioButton = (RadioButton) typesOfQuestionsIncluded.findViewById(AppResourceIds.IdRes.unattempted_radiobutton);
                unattemptedRadioButton.setChecked(true);
                ignoreQuestionsTitleText.setVisibility(View.GONE);
                ignoreQuestionsText.setVisibility(View.GONE);
                break;

            case "Wrong":
                RadioButton wrongRadioButton = (RadioButton) typesOfQuestionsIncluded.findViewById(AppResourceIds.IdRes.wrong_radiobutton);
                wrongRadioButton.setChecked(true);
                ignoreQuestionsTitleText.setVisibility(View.GONE);
                ignoreQuestionsText.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        ignoreQuestionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the current stored threshold, 2 if none is stored, and
                // reports the choice through onIgnoreSelected.
                int ignoreQuestionsValue = preferences.getInt("ignore_questions_answered_correctly", 2);
                FragmentManager fragmentManager = getSupportFragmentManager();
                IgnoreQuestionsDialogFragment dialogFragment = IgnoreQuestionsDialogFragment.newInstance(ignoreQuestionsValue);
                dialogFragment.show(fragmentManager, "what_questions_to_include_fragment");
            }
        });

        // It uses the same key and default of 2 as the click handler above, so the label and the
        // dialog start from the same value.
        int ignoreQuestionChoice = preferences.getInt("ignore_questions_answered_correctly", 2);
        updateIgnoreLabel(ignoreQuestionChoice);
    }

    /**
     * Maps -1 and 1 to 4 to the label text; any other value leaves the previous text in place.
     */
    private void updateIgnoreLabel(int ignoreQuestionChoice) {
        switch (ignoreQuestionChoice) {
            // -1 means no question is ignored
            case -1:
                ignoreQuestionsText.setText("Don't ignore any questions");
                break;

            case 1:
                ignoreQuestionsText.setText("1 time or more in a row");
                break;

            case 2:
                ignoreQuestionsText.setText("2 times or more in a row");
                break;

            case 3:
                ignoreQuestionsText.setText("3 times or more in a row");
                break;

            case 4:
                ignoreQuestionsText.setText("4 times or more in a row");
                break;

            default:
                break;
        }
    }

    @Override
    public void onIgnoreSelected(int amountOfTimes) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ignore_questions_answered_correctly", amountOfTimes);
        editor.apply();

        updateIgnoreLabel(amountOfTimes);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Integer division truncates to whole seconds, so 2,999 ms counts as 2 seconds.
        long passedSeconds = (System.currentTimeMillis() - startTime) / 1000L;
        long overallTimeInApp = preferences.getLong("overall_time_in_app", 0L);

        // The elapsed seconds are added to the stored total, which starts from 0 if no total is
        // stored.
        long result = overallTimeInApp + passedSeconds;

        preferences.edit().putLong("overall_time_in_app", result).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The start time is reset on each resume, so time spent paused is not counted twice.
        startTime = System.currentTimeMillis();
    }
}
