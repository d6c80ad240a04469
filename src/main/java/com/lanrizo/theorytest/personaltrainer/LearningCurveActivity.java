/*
 * Shows how close the learner is to answering every question correctly a chosen number of times in
 * a row, and forecasts when that goal will be reached. onCreate loads the saved goal and the
 * per-question answer logs from TheoryDatabase, then updateCurve turns them into a time series of
 * the fraction of the goal reached. It resamples that series onto evenly spaced points, fits a
 * power law y = scale · x^rate to them with fitCurve, and hands the points and the maximum to
 * LearningCurveGraph. A goal picked in the dialog comes back through onGoalSelected, which saves
 * it and reruns the text and curve updates on the logs already loaded.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.LearningResult;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LearningCurveActivity extends AppCompatActivity implements PersonalGoalDialogFragment.OnGoalSelectedListener {
    private SharedPreferences prefs;
    private Toolbar toolbar;
    private TheoryDatabase resultStore;
    /**
     * One list per question, taken as ordered by time: updateCurve reads the first and last
     * entries as the earliest and latest answers, and the first entry's id as the question's id.
     * It is loaded once in onCreate and reused on every goal change.
     */
    private List<List<LearningResult>> resultGroups;
    private LearningCurveGraph graph;
    private TextView personalGoalTextView;
    private TextView infoTextView;
    /**
     * Number of correct answers in a row each question needs; read from prefs with default 2 and
     * it must lie in 1..10, since goalText throws for anything else.
     */
    private int personalTarget;

    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    /**
     * Set by each fitCurve call, with x in milliseconds since the earliest answer and y as a
     * fraction of the goal; boxed so the NaN checks can call isNaN().
     */
    private Double fitScale = 0d, fitRate = 0d;
    /**
     * Absolute time at which the fit reaches the full goal, or 0 when the forecast threw.
     */
    private long finishDateMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);

        // The analytics instance exists only when this flag is set, so each later use is guarded
        // by the same flag.
        if (analyticsEnabled){
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // The theme has to be set before setContentView so the inflated views pick it up.
        if (AppHelper.isNightModeOn(this)){
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        }
        else{
            setTheme(AppHelper.getSelectedThemeResId(this));
        }

        setContentView(AppResourceIds.LayoutRes.activity_learning_curve);

        boolean usePrimaryCategoryOnly = prefs.getBoolean("are_primary_categories_chosen", true);

        personalTarget = prefs.getInt("personal_target", 2);

        toolbar = (Toolbar)findViewById(AppResourceIds.IdRes.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        };

        infoTextView = (TextView) findViewById(AppResourceIds.IdRes.learning_curve_info_textview);
        personalGoalTextView = (TextView) findViewById(AppResourceIds.IdRes.personal_goal_textview);
        // The dialog opens with the current goal; its choice comes back through onGoalSelected.
        personalGoalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                PersonalGoalDialogFragment.newInstance(personalTarget).show(fragmentManager, "choosePersonalGoalDialogFragment");
            }
        });

        updateGoalText(personalTarget);

        graph = (LearningCurveGraph)findViewById(AppResourceIds.IdRes.learning_curve_graph);

        resultStore = new TheoryDatabase(this, usePrimaryCategoryOnly);

        resultGroups = resultStore.listAnsweredQuestionLogs();

        updateCurve(personalTarget);
    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbar.setTitle("Learning curve (beta)");

        //FIREBASE ANALYTICS CODE TO LOG SCREEN VIEW
        if (analyticsEnabled){
            analytics.setCurrentScreen(this, "Learning Curve", this.getClass().getSimpleName());
        }

        AppHelper.appendLog(this, "Learning Curve");
    }

    /**
     * Maps a goal of 1 to 10 to its label; any other value throws, which in onCreate would stop
     * the screen from opening.
     */
    private String goalText(int personalGoalValue){
        String goalText = "";

        switch (personalGoalValue){
            case 1:
                goalText = "One time";
                break;
            case 2:
                goalText = "Two times in a row";
                break;
            case 3:
                goalText = "Three times in a row";
                break;
            case 4:
                goalText = "Four times in a row";
                break;
            case 5:
                goalText = "Five times in a row";
                break;
            case 6:
                goalText = "Six times in a row";
                break;
            case 7:
                goalText = "Seven times in a row";
                break;
            case 8:
                goalText = "Eight times in a row";
                break;
            case 9:
                goalText = "Nine times in a row";
                break;
            case 10:
                goalText = "Ten times in a row";
                break;
            default:
                throw new RuntimeException("personalGoalValue is invalid");
        }

        return goalText;
    }

    private void updateGoalText (int personalGoalValue){
        String goalText = goalText(personalGoalValue);

        // The label is lowercased to read mid-sentence, e.g. 2 gives "... correctly two times in a
        // row".
        String newInfoText = "The graph above shows your progress towards achieving your personal goal of answering each question correctly " + goalText.toLowerCase();
        newInfoText += ("\n\nPERSONAL GOAL\nTO ANSWER EACH QUESTION CORRECTLY");
        infoTextView.setText(newInfoText);

        personalGoalTextView.setText(goalText);
    }

    /**
     * Rebuilds the progress series for the given goal, pushes it to the graph and sets the
     * forecast text. It returns early, leaving the graph's data as it was, when there are no logs
     * (after showing the no-results views) or when no timestamps were collected.
     */
    private void updateCurve (int personalGoalValue) {
        if (resultGroups.size() <= 0){
            TextView noResultsTextView = (TextView)findViewById(AppResourceIds.IdRes.no_results_yet_textview);
            noResultsTextView.setVisibility(View.VISIBLE);
            View noResultsGraphView = findViewById(AppResourceIds.IdRes.no_results_view);
            noResultsGraphView.setVisibility(View.VISIBLE);

            graph.setNoResultsCase(true);
            return;
        }

        final int amountOfQuestionsOverall = resultStore.countValidQuestions();
        List<Map.Entry<Long, Double>> pastProgressList = new ArrayList<>();
        // Each question's streak is capped at this goal, so one question holds at most
        // personalGoalValue points.
        double TARGET_SCORE = personalGoalValue;
        // startMillis starts at now and endMillis at 0, so the first question's timestamps replace
        // them.
        long startMillis = System.currentTimeMillis();
        long endMillis = 0;

        final TreeMap<Long, Double> progressMap = new TreeMap<>();

        TreeMap<Long, TreeMap<String, Double>> scoresByTime = new TreeMap<>();
        HashMap<String, Double> previousScores = new HashMap<>();

        // Denominator of the progress fraction: the most points all valid questions can hold
        // together. Example: 50 questions with a goal of 2 give 100.
        long targetScore = amountOfQuestionsOverall * personalGoalValue; //Each of these specified number of questions should be repeated correctly for the full score
        // First pass: turn each question's log into a running streak score per timestamp, then
        // file those scores under their times across all questions.
        for (int questionIndex = 0; questionIndex < resultGroups.size(); ++questionIndex){
            List<LearningResult> targetResults = resultGroups.get(questionIndex);
            TreeMap<Long, Double> targetUserScore = new TreeMap<>();
            double currentScore = 0;

            //Finding starting and ending date of the whole process
            if (startMillis > targetResults.get(0).getTimestamp()){
                startMillis = targetResults.get(0).getTimestamp();
            }
            if (endMillis < targetResults.get(targetResults.size() - 1).getTimestamp()){
                endMillis = targetResults.get(targetResults.size() - 1).getTimestamp();
            }

            // A correct answer (result > 0) adds one point up to the goal; any other result drops
            // the score to 0. Example with goal 2: correct, correct, correct, wrong, correct gives
            // 1, 2, 2, 0, 1.
            for (int resultIndex = 0; resultIndex < targetResults.size(); ++resultIndex){
                LearningResult targetResult = targetResults.get(resultIndex);

                //Progress is counted only in rows
                if (targetResult.getResult() >  0){
                    if (currentScore >= TARGET_SCORE){
                        currentScore = TARGET_SCORE;
                    }
                    else{
                        if (currentScore < 0){
                            currentScore = 1;
                        }
                        else{
                            ++currentScore;
                        }

                        if (currentScore > TARGET_SCORE){
                            currentScore = TARGET_SCORE;
                        }
                    }
                }
                else{
                    currentScore = 0;
                }

                targetUserScore.put(targetResult.getTimestamp(), currentScore);
            }

            // Every question starts at zero so the progress pass below can read its previous score
            // with previousScores.get without a null.
            previousScores.put(targetResults.get(0).getQuestionId(), 0.0);

            for (Map.Entry<Long, Double> entry : targetUserScore.entrySet()) {
                long time = entry.getKey();
                double result = entry.getValue();

                // Questions answered at the same millisecond share one inner map.
                TreeMap<String, Double> lastMap = scoresByTime.get(time);

                if (lastMap != null){
                    lastMap.put(targetResults.get(0).getQuestionId(), result);
                }
                else{
                    TreeMap<String, Double> newMap = new TreeMap<>();
                    newMap.put(targetResults.get(0).getQuestionId(), result);
                    scoresByTime.put(time, newMap);
                }
            }
        }

        if (scoresByTime.size() <= 0){
            return;
        }

        double totalProgressAmount = 0;
        double maxTotalProgress = 0;
        double percentProgress = 0;

        // Second pass, in time order: totalProgressAmount stays equal to the sum of every
        // question's latest score, by adding the rise of a question that scored and taking back
        // all points of one that dropped to 0. Example with 50 questions and goal 2: one question
        // going from 1 to 2 adds 1, and the fraction is total / 100.
        for (Map.Entry<Long, TreeMap<String, Double>> entry : scoresByTime.entrySet()) {
            long time = entry.getKey();
            TreeMap<String, Double> resultsPerTime = entry.getValue();

            for (Map.Entry<String, Double> questionEntry : resultsPerTime.entrySet()) {
                String questionId = questionEntry.getKey();
                Double valueAfterQuestion = questionEntry.getValue();

                if (valueAfterQuestion > 0){
                    double progressAmount = valueAfterQuestion - previousScores.get(questionId);

                    totalProgressAmount = totalProgressAmount + progressAmount;
                    previousScores.put(questionId, valueAfterQuestion);
                }
                else{
                    double returnedProgressAmount = previousScores.get(questionId);

                    totalProgressAmount = totalProgressAmount - returnedProgressAmount;
                    previousScores.put(questionId, valueAfterQuestion);
                }
            }

            // A fraction of the goal from 0 to 1; it becomes a percent only at setMaxProgress and
            // inside the graph.
            percentProgress = (totalProgressAmount / targetScore);

            // Only times with a positive total are kept, keyed by milliseconds since the earliest
            // answer of any question.
            if (percentProgress > 0){
                progressMap.put(time - startMillis, percentProgress);

                if (percentProgress > maxTotalProgress){
                    maxTotalProgress = percentProgress;
                }
            }
        }

        pastProgressList = new ArrayList<Map.Entry<Long, Double>>(progressMap.entrySet());
        List<Map.Entry<Long, Double>> latestMonthProgressList = new ArrayList<Map.Entry<Long, Double>>();

        // Resamples the series onto a grid of 24ths of its span, counted back from the latest
        // point. Example: a latest offset of 2400 ms gives steps of 100 ms at 2400, 2300 and so on
        // until the marks pass zero; each grid point takes the latest value in the step ending at
        // it, and empty steps get values on a straight line between their neighbours.
        if (pastProgressList.size() > 0){
            long latestTime = pastProgressList.get(pastProgressList.size() - 1).getKey();
            long previousEntryTime = latestTime;
            long timeInterval = Math.max(1, latestTime / 24); //a 24th of the whole time span, at least 1 ms when all points share one time
            long markedInterval = latestTime - timeInterval;
            long halfInterval = timeInterval / 2;

            List<Map.Entry<Long, Double>> latestProgressList = new ArrayList<Map.Entry<Long, Double>>(pastProgressList);
            pastProgressList = new ArrayList<Map.Entry<Long, Double>>();
            boolean addedNewValue = false;
            double newValue = 0;
            double valueStep = 0;
            int latestEntryIndex = latestProgressList.size() - 1;

            // Walks back until the marks pass zero, adding entries at the front so the list ends
            // up in ascending time order; a single point is still added once.
            while (markedInterval + halfInterval >= 0 || pastProgressList.isEmpty()) {
                Map.Entry<Long, Double> latestEntry = latestProgressList.get(latestEntryIndex);
                // Entries later than the current grid point fall in a step already emitted and are
                // skipped by the else branch.
                if (latestEntry.getKey() <= previousEntryTime){
                    // The entry lies in the step (markedInterval, previousEntryTime], so this grid
                    // point takes its value.
                    if (latestEntry.getKey() > markedInterval){
                        Map.Entry<Long, Double> entryToAdd = new AbstractMap.SimpleEntry<Long, Double>(previousEntryTime, latestEntry.getValue());
                        previousEntryTime = markedInterval;
                        markedInterval = markedInterval - timeInterval;

                        addedNewValue = false;
                        newValue = latestEntry.getValue();
                        pastProgressList.add(0, entryToAdd);

                        if (latestEntryIndex > 0){
                            latestEntryIndex = latestEntryIndex - 1;
                        }
                        else{
                            break;
                        }
                    }
                    else{
                        // The step is empty: the steps back to the entry are counted once and the
                        // gap is spread evenly over them. Example: an entry in the step just
                        // before this empty one gives dayIndex 2, so this grid point gets the
                        // midpoint of the later value and the entry's value.
                        if (!addedNewValue){
                            int dayIndex = 1;
                            long referenceInterval = markedInterval;

                            do{
                                dayIndex++;
                                referenceInterval = referenceInterval - timeInterval;
                            }
                            while (latestEntry.getKey() <= referenceInterval);

                            addedNewValue = true;
                            double difference = latestEntry.getValue() - newValue;
                            valueStep = difference / dayIndex;
                        }

                        newValue = newValue + valueStep;
                        Map.Entry<Long, Double> entryInBetween = new AbstractMap.SimpleEntry<Long, Double>(previousEntryTime, newValue);
                        previousEntryTime = markedInterval;
                        markedInterval = markedInterval - timeInterval;
                        pastProgressList.add(0, entryInBetween);
                    }
                }
                else{
                    if (latestEntryIndex > 0){
                        latestEntryIndex = latestEntryIndex - 1;
                    }
                    else{
                        break;
                    }

                    addedNewValue = false;
                }
            }

            // Points in log-log scale for the power-law fit
            List<Map.Entry<Double, Double>> correlationPastProgressList = new ArrayList<Map.Entry<Double, Double>>();

            for (int i = 0; i < pastProgressList.size(); i++){
                Map.Entry<Long, Double> targetEntry = pastProgressList.get(i);
                // In log10 space a straight-line fit is a power-law fit in the original units.
                Map.Entry<Double, Double> logEntry = new AbstractMap.SimpleEntry<Double, Double>(Math.log10(targetEntry.getKey()), Math.log10(targetEntry.getValue()));
                correlationPastProgressList.add(logEntry);
            }

            fitCurve(correlationPastProgressList);

            // The layout's text is put back first, so that a date forecast for an earlier goal
            // does not stay when this one gives none.
            TextView finishDateTextView = (TextView)findViewById(AppResourceIds.IdRes.finish_date_actual_date_textview);
            finishDateTextView.setText("Forecast: not enough answers yet");

            // Only a rising fit reaches 100 % after the answers; a falling one would give a date
            // before them.
            if (!fitScale.isNaN() && !fitRate.isNaN() && fitRate > 0){
                try {
                    // Solves fitScale * x^fitRate = 1 for x, the offset at which the goal is fully
                    // reached. Example: fitScale 1e-9 and fitRate 1 give an exponent of 9, so 1e9
                    // ms, about 11.6 days, after the earliest answer.
                    double exponent = (-1 * (Math.log10(fitScale) / fitRate));
                    finishDateMillis = (long)(Math.pow(10, exponent));
                    // The fit works on offsets from startMillis, so it is added back to get a
                    // calendar time.
                    finishDateMillis = finishDateMillis + startMillis;
                    Date finishDate = new Date(finishDateMillis);
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    calendar.setTimeInMillis(finishDateMillis);
                    int year = calendar.get(Calendar.YEAR);

                    // Forecasts more than three years ahead are not shown.
                    if (year <= Calendar.getInstance(Locale.ENGLISH).get(Calendar.YEAR) + 3){
                        DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                        String finishDateString = dateFormat.format(finishDate);

                        finishDateTextView.setText(finishDateString);
                    }
                }
                catch (Exception ex){
                    //No prognosis date is shown
                    finishDateMillis = 0;
                }
            }

            latestMonthProgressList = pastProgressList;
        }
        else{
            // With no positive progress the graph gets a single zero point at the span between the
            // earliest and latest answers.
            latestMonthProgressList.add(0, new AbstractMap.SimpleEntry<Long, Double>(endMillis - startMillis, 0d));
            pastProgressList = latestMonthProgressList;
        }

        // Gives the graph a positive maximum of 1 % when no progress was made.
        if (maxTotalProgress <= 0d){
            maxTotalProgress = 0.01;
        }

        // The graph works in percent here, while the series keeps fractions that the graph
        // multiplies by 100 itself.
        graph.setMaxProgress(maxTotalProgress * 100);
        graph.setPastProgressList(pastProgressList);
        long now = System.currentTimeMillis();
        // The x axis runs from the earliest answer to now, so the last point sits left of "Now"
        // once time has passed since it.
        graph.setNowSinceMinimumDate(now - startMillis);
        graph.invalidate();

    }

    /**
     * Ordinary least squares of y on x: fitRate is the sum of (x - mean x)(y - mean y) over the
     * sum of (x - mean x)^2, and fitScale is 10 raised to the intercept, since the points are
     * log10 values. With one point, or all points at one x, both sums are 0 and both results come
     * out NaN, which updateCurve checks before forecasting.
     */
    private void fitCurve(List<Map.Entry<Double, Double>> points) {
        // Least squares fitting
        double sx = 0.0;
        double sy = 0.0;
        double sxy = 0.0;
        double sxx = 0.0;
        double mx, my;
        for (Map.Entry<Double, Double> point : points) {
            sx += point.getKey();
            sy += point.getValue();
        }
        mx = sx / points.size();
        my = sy / points.size();

        for (Map.Entry<Double, Double> point : points) {
            // (xi - mx)(yi - my)
            sxy += (point.getKey() - mx)*(point.getValue() - my);
            // (xi - mx)^2
            sxx += Math.pow((point.getKey() - mx), 2);
        }
        fitRate = sxy/sxx;
        fitScale = Math.pow(10d, my - (fitRate * mx));
    }

    @Override
    public void onGoalSelected(int personalGoalValue) {
        // The field is updated first so the next dialog opens with this value.
        personalTarget = personalGoalValue;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("personal_target", personalGoalValue);
        editor.apply();

        updateGoalText(personalGoalValue);

        // Reuses the logs loaded in onCreate; only the scoring against the new goal changes.
        updateCurve(personalGoalValue);
    }
}
