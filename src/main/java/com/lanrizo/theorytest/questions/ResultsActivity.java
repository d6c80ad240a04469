/*
 * Shows the outcome of a finished question set, lets the user filter and review it, and prints it
 * as a PDF. Callers build the launch Intent with the static factories. onCreate reloads the
 * questions from TheoryDatabase using the passed where and order-by clauses, adds case study text,
 * scores ADI bands for mock tests and hands everything to ReviewAdapter. Tapping a question opens
 * QuestionsReviewActivity on the filtered list, and an optional tutorial continues through
 * onActivityResult. The inner PdfPrintAdapter paginates snapshots of the questions and marks and
 * draws a header page with the adapter's results chart.
 */
package com.lanrizo.theorytest.questions;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.auxiliary.SegmentedGroup;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialListener;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.auxiliary.holder.AnswerViewHolder;
import com.lanrizo.theorytest.case_studies.CaseStudy;
import com.lanrizo.theorytest.case_studies.CaseStudyQuestion;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Everything the screen shows is loaded once in onCreate from the launch Intent's extras. The
 * listeners, the tutorial overlays and the print adapter all read the fields below.
 */
public class ResultsActivity extends AppCompatActivity
{
    /**
     * Question id to mark. The PDF reads -1 as Wrong, 1 as Correct and anything else as Not
     * attempted, while band scoring counts only 1. Values are unboxed straight to int, so every
     * loaded question id needs an entry or a NullPointerException follows.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Question id to the answer ids the user picked. It is forwarded to the review screen and read
     * by the PDF writer, where a missing list counts as no picks.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Question id to a value that ReviewAdapter uses for its first-time filter; this class only
     * passes it through.
     */
    private HashMap<Long, Integer> shownFirstTime;
    private List<Question> questions;
    /**
     * Stays null when the Intent carries no case study extra, as with mock test intents.
     */
    private ArrayList<CaseStudy> selectedCaseStudies;
    /**
     * True only when selectedCaseStudies is non-null and non-empty. It decides whether case study
     * text is attached and which review Intent overload is used.
     */
    private boolean hasCaseStudies = false;
    private ReviewAdapter questionsAdapter;
    /**
     * Read from the Intent with a default of false. It turns on band scoring and is also handed to
     * ReviewAdapter.
     */
    private boolean resultsForMockTest;
    /**
     * Built once in onCreate from the moment the screen opens, and printed as the PDF header
     * subtitle, so a later print shows that time and not the print time.
     */
    private String completedAtText;
    /**
     * Set by any tutorial skip button and carried across recreation through onSaveInstanceState.
     * When true, onCreate returns before the tutorial is installed.
     */
    private boolean tutorialSkipped;
    /**
     * Makes the layout listener start the tutorial on the first layout pass only, because the
     * RecyclerView lays out again on every scroll or data change.
     */
    private boolean layoutTutorialShown;
    private SharedPreferences prefs;

    /**
     * Set in onResume and read in onPause to add the visible time to the stored total.
     */
    private long resumeTimeMillis;

    /**
     * Only created when analytics is enabled, so every use must stay behind the analyticsEnabled
     * check.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Both flags are read once in onCreate from the "app_settings" preferences and default to true
     * when unset.
     */
    private boolean analyticsEnabled;
    private boolean crashReportsEnabled;

    /**
     * Puts the extras that every launch mode shares. The three HashMaps travel as Serializable
     * extras and are cast back in onCreate, so their key and value types must match those casts.
     */
    private static Intent createIntent(Context ctx,
                                       String questionsWhereClause,
                                       String questionsOrderByClause,
                                       HashMap<Long, Integer> marks,
                                       HashMap<Long, List<Long>> clickedIds,
                                       HashMap<Long, Integer> shownFirstTime,
                                       String firebaseResultsString,
                                       String firebaseReviewString)
    {
        Intent intent = new Intent(ctx, ResultsActivity.class);

        intent.putExtra("questions_where_clause", questionsWhereClause);
        intent.putExtra("questions_order_by_clause", questionsOrderByClause);
        intent.putExtra("questions_marks", marks);
        intent.putExtra("questions_clicked_ids", clickedIds);
        intent.putExtra("questions_shown_first_time", shownFirstTime);
        intent.putExtra("firebase_results_string", firebaseResultsString);
        intent.putExtra("firebase_review_string", firebaseReviewString);
        return intent;
    }

    /**
     * Builds the Intent for practice or mock test results. isMockTest turns on band scoring, and
     * tutorialMode makes onCreate install the first tutorial overlays.
     */
    public static Intent createMockTestIntent(Context ctx,
                                              String questionsWhereClause,
                                              String questionsOrderByClause,
                                              HashMap<Long, Integer> marks,
                                              HashMap<Long, List<Long>> clickedIds,
                                              HashMap<Long, Integer> shownFirstTime,
                                              boolean isMockTest,
                                              boolean tutorialMode,
                                              String firebaseResultsString,
                                              String firebaseReviewString)
    {
        Intent intent = createIntent(ctx,
                questionsWhereClause,
                questionsOrderByClause,
                marks,
                clickedIds,
                shownFirstTime,
                firebaseResultsString,
                firebaseReviewString);

        intent.putExtra("results_are_for_mock_test", isMockTest);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    /**
     * Builds the Intent for case study results. The list travels as a Parcelable extra, and
     * onCreate uses it to attach each question's case study text.
     */
    public static Intent createCaseStudiesIntent(Context ctx,
                                                 String questionsWhereClause,
                                                 String questionsOrderByClause,
                                                 HashMap<Long, Integer> marks,
                                                 HashMap<Long, List<Long>> clickedIds,
                                                 HashMap<Long, Integer> shownFirstTime,
                                                 ArrayList<CaseStudy> selectedCaseStudies,
                                                 String firebaseResultsString,
                                                 String firebaseReviewString)
    {
        Intent intent = createIntent(ctx,
                questionsWhereClause,
                questionsOrderByClause,
                marks,
                clickedIds,
                shownFirstTime,
                firebaseResultsString,
                firebaseReviewString);

        intent.putParcelableArrayListExtra("selected_case_studies", selectedCaseStudies);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so that the inflated views take the dark or
        // the selected theme's attributes.
        if(AppHelper.isNightModeOn(this))
        {
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        }
        else
            setTheme(AppHelper.getSelectedThemeResId(this));

        setContentView(AppResourceIds.LayoutRes.activity_results);

        // The same preferences file supplies the analytics and crash flags, the category choice,
        // the running time total and the tutorial stage.
        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        crashReportsEnabled = prefs.getBoolean("crash_reports_enabled_current_value", true);

        if(analyticsEnabled)
        {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        // This flag selects which category set TheoryDatabase works with; it defaults to true when
        // unset.
        boolean arePrimaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        TheoryDatabase db = new TheoryDatabase(this, arePrimaryCategoriesChosen);

        Date now = new Date();
        // Gives a day number, the full English month name and year, then " at " and a 24-hour
        // time. The locale is fixed so the month names stay English on any device.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        completedAtText = dateFormat.format(now) + " at " + timeFormat.format(now);

        Bundle extras = getIntent().getExtras();
        String questionsWhereClause = extras.getString("questions_where_clause");
        String questionsOrderByClause = extras.getString("questions_order_by_clause");

        // The question order follows the passed order-by clause. This order is used by the list,
        // by the review intents and by the PDF numbering.
        questions = db.listQuestions(questionsWhereClause, null, questionsOrderByClause, null);

        selectedCaseStudies = extras.getParcelableArrayList("selected_case_studies");
        if(selectedCaseStudies != null && !selectedCaseStudies.isEmpty())
            hasCaseStudies = true;

        if(hasCaseStudies)
        {
            // sets up case study related data such as text, etc
            HashMap<String, CaseStudy> caseStudyMap = new HashMap<>();

            // Maps the id of each case study question to its parent case study. If two case
            // studies share a question id, the one listed later wins.
            for(CaseStudy cs: selectedCaseStudies)
            {
                List<CaseStudyQuestion> csQuestions = cs.getQuestions();
                for(CaseStudyQuestion q: csQuestions)
                {
                    caseStudyMap.put(q.getId(), cs);
                }
            }

            for(Question q: questions)
            {
                // Looks up the case study by the question's accepted id, which is also the key of
                // the case study question. A question whose id is missing from the map throws.
                CaseStudyQuestion csQuestion = caseStudyMap.get(q.getAcceptedId()).findQuestion(q.getAcceptedId());
                q.setCaseStudyText(csQuestion.getText());
            }
        }

        // These unchecked casts rely on createIntent having stored HashMaps of exactly these
        // types.
        marks = (HashMap<Long, Integer>) extras.getSerializable("questions_marks");
        clickedIds = (HashMap<Long, List<Long>>) extras.getSerializable("questions_clicked_ids");
        shownFirstTime = (HashMap<Long, Integer>) extras.getSerializable("questions_shown_first_time");
        resultsForMockTest = extras.getBoolean("results_are_for_mock_test", false);

        // The exit button runs the standard back behaviour, which finishes this screen. The
        // tutorial's final step triggers it with performClick.
        Button exitButton = (Button) findViewById(AppResourceIds.IdRes.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultsActivity.super.onBackPressed();
            }
        });

        // only works on kitkat or newer
        Button pdfButton = (Button) findViewById(AppResourceIds.IdRes.pdf_button);
        // Printing relies on PrintManager and PrintDocumentAdapter, which exist only from KitKat
        // on, so older devices never see the button.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            pdfButton.setVisibility(View.GONE);
        }
        else
        {
            pdfButton.setVisibility(View.VISIBLE);
            pdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printResults();
                }
            });
        }

        // Outside the band branch wasPassed is simply true. Inside it, wasPassed becomes true only
        // when every scored band reaches the pass ratio.
        boolean allBandsPassed = false;
        boolean wasPassed = false;

        // shows bands (ADI)
        if("adiWithHpt".startsWith("adi") && resultsForMockTest)
        {
            // The string test is always true, so resultsForMockTest alone decides whether these
            // per-band tallies are made.
            int correctInFirstBand = 0;
            int correctInSecondBand = 0;
            int correctInThirdBand = 0;
            int correctInFourthBand = 0;

            int questionsInFirstBand = 0;
            int questionsInSecondBand = 0;
            int questionsInThirdBand = 0;
            int questionsInFourthBand = 0;

            LinearLayout bands = (LinearLayout) findViewById(AppResourceIds.IdRes.bands_layout);
            bands.setVisibility(View.VISIBLE);

            // Band 1 is always scored. Bands 2, 3 and 4 are scored only when at least 2, 3 or 4
            // categories are unlocked; otherwise they show N/A and cannot fail the test.
            int unlockedCategoryCount = db.unlockedCategoryCount();
            allBandsPassed = true;

            // Category ids 0 to 3 map to bands 1 to 4, and questions in any other category are
            // ignored. For example, a category-2 question with mark 1 adds one to both
            // questionsInThirdBand and correctInThirdBand.
            for(Question q: questions)
            {
                long bandIndex = q.getCategoryId();
                if(bandIndex == 0)
                {
                    ++questionsInFirstBand;

                    long questionId = q.getId();
                    int correct = marks.get(questionId);
                    if(correct == 1)
                        ++correctInFirstBand;
                }
                else if(bandIndex == 1)
                {
                    ++questionsInSecondBand;

                    long questionId = q.getId();
                    int correct = marks.get(questionId);
                    if(correct == 1)
                        ++correctInSecondBand;
                }
                else if(bandIndex == 2)
                {
                    ++questionsInThirdBand;

                    long questionId = q.getId();
                    int correct = marks.get(questionId);
                    if(correct == 1)
                        ++correctInThirdBand;
                }
                else if(bandIndex == 3)
                {
                    ++questionsInFourthBand;

                    long questionId = q.getId();
                    int correct = marks.get(questionId);
                    if(correct == 1)
                        ++correctInFourthBand;
                }
            }

            TextView firstBandText = (TextView) bands.findViewById(AppResourceIds.IdRes.first_band_textview);
            // allBandsPassed starts true, so after this line it equals the first band's result.
            allBandsPassed = allBandsPassed && updateBandText(questionsInFirstBand, correctInFirstBand, 1, firstBandText);

            TextView secondBandText = (TextView) bands.findViewById(AppResourceIds.IdRes.second_band_textview);
            // A band's question count is kept even when the band is N/A, but it is never shown or
            // used.
            if(unlockedCategoryCount > 1)
            {
                boolean secondBandPassed = updateBandText(questionsInSecondBand, correctInSecondBand, 2, secondBandText);
                allBandsPassed = allBandsPassed && secondBandPassed;
            }
            else
            {
                secondBandText.setText("Band 2\nN/A");
            }

            TextView thirdBandText = (TextView) bands.findViewById(AppResourceIds.IdRes.third_band_textview);
            if(unlockedCategoryCount > 2)
            {
                boolean thirdBandPassed = updateBandText(questionsInThirdBand, correctInThirdBand, 3, thirdBandText);
                allBandsPassed = allBandsPassed && thirdBandPassed;
            }
            else
            {
                thirdBandText.setText("Band 3\nN/A");
            }

            TextView fourthBandText = (TextView) bands.findViewById(AppResourceIds.IdRes.fourth_band_textview);
            if(unlockedCategoryCount > 3)
            {
                boolean fourthBandPassed = updateBandText(questionsInFourthBand, correctInFourthBand, 4, fourthBandText);
                allBandsPassed = allBandsPassed && fourthBandPassed;
            }
            else
            {
                fourthBandText.setText("Band 4\nN/A");
            }
            
            // wasPassed is given to ReviewAdapter and is decided here only for mock tests.
            wasPassed = allBandsPassed;
        }
        else
            wasPassed = true;

        // The adapter gets the same question list object loaded above, plus the marks and
        // first-time maps. The filter, click and print code read its display items through
        // questionsAdapter.
        final RecyclerView recyclerView = (RecyclerView) findViewById(AppResourceIds.IdRes.filtered_questions_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        questionsAdapter = new ReviewAdapter(this, questions, marks, shownFirstTime, resultsForMockTest, wasPassed);
        recyclerView.setAdapter(questionsAdapter);

        final SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(AppResourceIds.IdRes.segmentedgroup);
        final ImageView cross = (ImageView) findViewById(AppResourceIds.IdRes.cross_imageview);

        // Each filter button tells the adapter which subset to show and reveals the cross so the
        // filter can be cleared. A check id that matches no button, such as the -1 sent by
        // clearCheck, changes nothing.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == AppResourceIds.IdRes.correct_radiobutton) {
                    questionsAdapter.showCorrect();
                    cross.setVisibility(View.VISIBLE);
                } else if (checkedId == AppResourceIds.IdRes.wrong_radiobutton) {
                    questionsAdapter.showWrong();
                    cross.setVisibility(View.VISIBLE);
                } else if (checkedId == AppResourceIds.IdRes.flagged_radiobutton) {
                    questionsAdapter.showFlagged();
                    cross.setVisibility(View.VISIBLE);
                } else if (checkedId == AppResourceIds.IdRes.first_time_radiobutton) {
                    questionsAdapter.showFirstTime();
                    cross.setVisibility(View.VISIBLE);
                }
            }
        });

        // Clearing the check comes first, so the radio listener sees no button and does not apply
        // a filter after refreshAll has restored the full list.
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segmentedGroup.clearCheck();
                questionsAdapter.refreshAll();
                cross.setVisibility(View.GONE);
            }
        });

        // The click position indexes the adapter's current display items, which can include rows
        // that are not questions. Such rows are ignored.
        ItemClickSupport.from(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // A negative position means no valid adapter row was hit, so the click is dropped.
                if (position < 0)
                {
                    return;
                }

                List<Object> adapterData = questionsAdapter.getDisplayItems();
                Object item = adapterData.get(position);
                if (item instanceof Question)
                {
                    // Collects only the Question rows, in display order, so the review screen
                    // receives the same filtered set in the same order as shown here.
                    List<Question> clickedFilteredQuestions = new ArrayList<>(adapterData.size());
                    for(Object adapterItem: adapterData)
                    {
                        if (adapterItem instanceof Question)
                            clickedFilteredQuestions.add((Question) adapterItem);
                    }

                    // The clicked question's index in the filtered list, which is not its adapter
                    // position. For example, with a chart row at position 0, a click on position 3
                    // gives index 2.
                    int index = clickedFilteredQuestions.indexOf(item);
                    // The review screen reloads the questions from these clauses rather than
                    // receiving the objects, so the clauses must keep both the set and the order.
                    String whereClause = QuestionsActivity.buildWhereClause(clickedFilteredQuestions);
                    String orderByClause = QuestionsActivity.buildOrderByClause(clickedFilteredQuestions);

                    String firebaseReviewString = getIntent().getStringExtra("firebase_review_string");

                    Intent reviewIntent;
                    // The case study overload also forwards selectedCaseStudies. The other
                    // overload gets false here, while the tutorial path passes true to the same
                    // parameter.
                    if(hasCaseStudies)
                    {
                        reviewIntent = QuestionsReviewActivity.createIntent(
                                ResultsActivity.this,
                                whereClause,
                                orderByClause,
                                marks,
                                clickedIds,
                                index,
                                selectedCaseStudies,
                                firebaseReviewString);
                    }
                    else
                    {
                        reviewIntent = QuestionsReviewActivity.createIntent(
                                ResultsActivity.this,
                                whereClause,
                                orderByClause,
                                marks,
                                clickedIds,
                                index,
                                false,
                                firebaseReviewString);
                    }

                    startActivity(reviewIntent);
                }
            }
        });

        // Restoring the flag stops a recreated screen, after a rotation for example, from
        // replaying a tutorial the user already skipped or completed.
        if(savedInstanceState != null)
            tutorialSkipped = savedInstanceState.getBoolean("tutorial_skipped_or_completed");

        if(tutorialSkipped)
            return;

        // tutorial mode
        if(getIntent().getBooleanExtra("tutorial_mode", false))
        {
            // The overlays need laid-out item views to aim at, so the tutorial starts from a
            // layout change rather than straight away in onCreate.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Marks the tutorial as started before any work, so later layout passes,
                    // including ones caused by the overlays, return at once.
                    if(!layoutTutorialShown)
                    {
                        layoutTutorialShown = true;
                    }
                    else
                        return;

                    // The holders for adapter positions 0 and 1 must already be bound and on
                    // screen when this runs; the overlays below target their item views.
                    final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                    // Posting to the item view delays the overlay setup until that view's pending
                    // layout is done, so its size and position are final.
                    viewHolder.itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            final TutorialSequence tutorialSequence = new TutorialSequence();

                            // The first step highlights row 0 with a dimmed background and its
                            // caption below the target.
                            TutorialOverlay firstOverlay =
                                    new TutorialOverlay.TutorialOverlayBuilder(ResultsActivity.this)
                                            .setTarget(viewHolder.itemView)
                                            .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_top, new TutorialListener() {
                                                @Override
                                                public void onBind(final TutorialOverlay overlay, View content) {
                                                    TextView title = (TextView) content.findViewById(AppResourceIds.IdRes.fscv_title);
                                                    title.setText("In Practice test only attempted questions are scored");
                                                    Button skip = (Button) content.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                    skip.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Every skip button clears its overlay's dismiss
                                                            // listener, sets tutorialSkipped and dismisses the
                                                            // whole sequence. This same three-step skip is
                                                            // repeated for each overlay in this class.
                                                            overlay.setDismissListener(null);
                                                            tutorialSkipped = true;
                                                            tutorialSequence.dismiss();
                                                        }
                                                    });
                                                }
                                            })
                                            .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                            .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                            .dimBackground()
                                            .build();

                            tutorialSequence.add(firstOverlay);

                            // Row 1 is the first question the tutorial asks the user to tap.
                            RecyclerView.ViewHolder targetViewHolder = recyclerView.findViewHolderForAdapterPosition(1);

                            // The second step has no dimBackground call, and its caption sits
                            // above the target.
                            final TutorialOverlay secondOverlay =
                                    new TutorialOverlay.TutorialOverlayBuilder(ResultsActivity.this)
                                            .setTarget(targetViewHolder.itemView)
                                            .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_bottom, new TutorialListener() {
                                                @Override
                                                public void onBind(final TutorialOverlay overlay, View content) {
                                                    TextView title = (TextView) content.findViewById(AppResourceIds.IdRes.fscv_title);
                                                    title.setText("Tap the question to review it");
                                                    Button skip = (Button) content.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                    skip.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            overlay.setDismissListener(null);
                                                            tutorialSkipped = true;
                                                            tutorialSequence.dismiss();
                                                        }
                                                    });
                                                }
                                            })
                                            .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                            .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                            .build();

                            tutorialSequence.add(secondOverlay);

                            // listening for touch events on the area of the target item
                            int[] location = new int[2];
                            // The bounds are taken once, in screen coordinates, so they are
                            // compared with the raw event coordinates below. They become wrong if
                            // the row moves after this point.
                            targetViewHolder.itemView.getLocationOnScreen(location);

                            final int x1 = location[0];
                            final int y1 = location[1];

                            final int x2 = x1 + targetViewHolder.itemView.getWidth();
                            final int y2 = y1 + targetViewHolder.itemView.getHeight();

                            secondOverlay.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Only a finger lift inside row 1's box counts as a tap. For
                                    // example, a row at (0, 400) that is 1080 by 200 accepts raw
                                    // points with x from 0 to 1080 and y from 400 to 600, edges
                                    // included.
                                    if(event.getAction() == MotionEvent.ACTION_UP)
                                    {
                                        float rawX = event.getRawX();
                                        float rawY = event.getRawY();

                                        if(rawX >= x1 && rawX <= x2 && rawY <= y2 && rawY >= y1)
                                        {
                                            secondOverlay.dismiss();

                                            // The display items are read again at tap time, and
                                            // position 1 must still be a Question for the review
                                            // to open.
                                            List<Object> adapterData = questionsAdapter.getDisplayItems();
                                            Object item = adapterData.get(1);
                                            if (item instanceof Question)
                                            {
                                                List<Question> clickedFilteredQuestions = new ArrayList<>(adapterData.size());
                                                for(Object adapterItem: adapterData)
                                                {
                                                    if (adapterItem instanceof Question)
                                                        clickedFilteredQuestions.add((Question) adapterItem);
                                                }

                                                int index = clickedFilteredQuestions.indexOf(item);
                                                String whereClause = QuestionsActivity.buildWhereClause(clickedFilteredQuestions);
                                                String orderByClause = QuestionsActivity.buildOrderByClause(clickedFilteredQuestions);

                                                String firebaseReviewString = getIntent().getStringExtra("firebase_review_string");
                                                // This mirrors the normal click path but passes true
                                                // where that path passes false or the case studies.
                                                Intent reviewIntent = QuestionsReviewActivity.createIntent(
                                                        ResultsActivity.this,
                                                        whereClause,
                                                        orderByClause,
                                                        marks,
                                                        clickedIds,
                                                        index,
                                                        true,
                                                        firebaseReviewString);

                                                // The request code 5018 lets onActivityResult know
                                                // that the review step of the tutorial has returned.
                                                startActivityForResult(reviewIntent, 5018);
                                            }
                                        }
                                    }
                                    // Returning true consumes every touch, so while this overlay
                                    // is shown the screen beneath reacts to nothing else.
                                    return true;
                                }
                            });

                            // The sequence shows its overlays one after another, starting with
                            // firstOverlay.
                            tutorialSequence.start();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues the tutorial only when the tutorial review launched above returns RESULT_OK.
        // Any other result or request goes to the default handling.
        if(requestCode == 5018)
        {
            if (resultCode == RESULT_OK)
            {
                // continue the tutorial after a short delay
                getWindow().findViewById(android.R.id.content).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Two more steps are shown after a 300 ms delay: the filter panel, then
                        // the exit button.
                        final TutorialSequence tutorialSequence = new TutorialSequence();

                        // The bottom panel holds the filter controls and the clear cross.
                        final LinearLayout bottomPanel = (LinearLayout) findViewById(AppResourceIds.IdRes.bottom_panel);
                        TutorialOverlay firstOverlay =
                                new TutorialOverlay.TutorialOverlayBuilder(ResultsActivity.this)
                                        .setTarget(bottomPanel)
                                        .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_top, new TutorialListener() {
                                            @Override
                                            public void onBind(final TutorialOverlay overlay, View content) {
                                                TextView title = (TextView) content.findViewById(AppResourceIds.IdRes.fscv_title);
                                                title.setText("These filters let you control which questions are being displayed");
                                                Button skip = (Button) content.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                                skip.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        overlay.setDismissListener(null);
                                                        tutorialSkipped = true;
                                                        tutorialSequence.dismiss();
                                                    }
                                                });
                                            }
                                        })
                                        .setShape(TutorialShape.ROUNDED_RECTANGLE)
                                        .dimBackground()
                                        .build();

                        tutorialSequence.add(firstOverlay);

                        // The exit button's step uses a circle shape with no dimming, and its
                        // caption goes below the target.
                        final Button exitButton = (Button) findViewById(AppResourceIds.IdRes.exit_button);
                        final TutorialOverlay secondOverlay = new TutorialOverlay.TutorialOverlayBuilder(ResultsActivity.this)
                                .setTarget(exitButton)
                                .setLayout(AppResourceIds.LayoutRes.fsc_title_with_skip_at_bottom, new TutorialListener() {
                                    @Override
                                    public void onBind(final TutorialOverlay overlay, View content) {
                                        TextView title = (TextView) content.findViewById(AppResourceIds.IdRes.fscv_title);
                                        title.setText("We are almost done. Let's exit the Test Results");
                                        Button skip = (Button) content.findViewById(AppResourceIds.IdRes.fscv_skip_button);
                                        skip.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overlay.setDismissListener(null);
                                                tutorialSkipped = true;
                                                tutorialSequence.dismiss();
                                            }
                                        });
                                    }
                                })
                                .setShape(TutorialShape.CIRCLE)
                                .setDimEnabled(false)
                                .build();

                        tutorialSequence.add(secondOverlay);

                        // Listening to taps on overlay
                        int[] location = new int[2];
                        // As with row 1 above, the exit button's screen bounds are taken once,
                        // when this runnable runs.
                        exitButton.getLocationOnScreen(location);

                        final int x1 = location[0];
                        final int y1 = location[1];

                        final int x2 = x1 + exitButton.getWidth();
                        final int y2 = y1 + exitButton.getHeight();

                        secondOverlay.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_UP) {
                                    float rawX = event.getRawX();
                                    float rawY = event.getRawY();

                                    // Uses commit rather than apply, which writes the tutorial
                                    // stage to disk before performClick closes this screen, so the
                                    // next screen can read it.
                                    if(rawX >= x1 && rawX <= x2 && rawY <= y2 && rawY >= y1) {
                                        prefs.edit().putString("tutorial_mode", "practice_tutorial_second_part").commit();
                                        exitButton.performClick();
                                    }
                                }
                                // Every touch is consumed here too, so the only way on is a tap
                                // inside the exit button's box or a skip.
                                return true;
                            }
                        });

                        tutorialSequence.start();
                    }
                }, 300);
            }
            else
                super.onActivityResult(requestCode, resultCode, data);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the whole seconds since the last onResume to "overall_time_in_app"; the division
     * truncates. For example, a resume at 10,000 ms and a pause at 75,500 ms add 65 seconds.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        long currentTime = System.currentTimeMillis();
        long timeSpentInApp = (currentTime - resumeTimeMillis) / 1000; // in seconds
        long existingTimeSpentInApp = prefs.getLong("overall_time_in_app", 0);
        long overallTimeSpentInApp = existingTimeSpentInApp + timeSpentInApp;

        prefs.edit().putLong("overall_time_in_app", overallTimeSpentInApp).apply();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        resumeTimeMillis = System.currentTimeMillis();

        // The screen name comes from the launch Intent and is used both for analytics and for
        // AppHelper's log.
        String firebaseResultsString = getIntent().getStringExtra("firebase_results_string");
        // The null check is avoided here because firebaseAnalytics exists exactly when
        // analyticsEnabled was true in onCreate.
        if(analyticsEnabled)
        {
            firebaseAnalytics.setCurrentScreen(this, firebaseResultsString, getClass().getSimpleName());
        }

        AppHelper.appendLog(this, firebaseResultsString);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key names skipping or finishing the tutorial; onCreate reads the same key back.
        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkipped);
    }

    //<editor-fold desc="PdfPrintAdapter - printResults(), getQuestions(), getMarksMap()">
    public List<Question> getQuestions() {
        // Returns a new list so the print job gets its own snapshot of the list. The Question
        // objects are shared with the screen.
        return new ArrayList<>(questions);
    }

    /**
     * Copies the marks entry by entry, so later changes to marks do not reach a print job already
     * running. Entries are unboxed on the way, so a null mark would throw.
     */
    public HashMap<Long, Integer> getMarksMap() {
        HashMap<Long, Integer> result = new HashMap<>();
        for (Map.Entry<Long, Integer> entry: marks.entrySet()) {
            long questionId = entry.getKey();
            int mark = entry.getValue();
            result.put(questionId, mark);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printResults() {
        // The print system calls back into PdfPrintAdapter, first onLayout and then onWrite, and
        // the dialog may repeat these calls when the user changes settings.
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        String jobName = "Theory Test Results";
        PrintDocumentAdapter pda = new PdfPrintAdapter();
        printManager.print(jobName, pda, null);
    }//</editor-fold>

    /**
     * An inner class, so it reads the activity's clickedIds, completedAtText, crashReportsEnabled
     * and questionsAdapter directly. onLayout counts pages and fills the reusable views, and
     * onWrite draws into them. Both compute the same pagination.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class PdfPrintAdapter extends PrintDocumentAdapter
    {
        /**
         * The printable page size in device pixels after the minimum margins. It is used only to
         * detect a change in paper or resolution in onLayout.
         */
        private int pageWidthPx;
        private int pageHeightPx;
        private PrintAttributes printAttributes;
        /**
         * A context whose densityDpi matches the printer resolution. All PDF views are inflated
         * from it, so density-based sizes follow the print resolution.
         */
        private Context printContext;

        /**
         * Set from the last finished layout; onWrite repeats the pagination on its own.
         */
        private int pageCount;
        /**
         * The last layout result. It is returned again when onLayout finds the page size
         * unchanged.
         */
        private PrintDocumentInfo documentInfo;

        /**
         * Snapshots taken at the start of each full layout. onWrite reads these two, but reads
         * clickedIds live from the activity.
         */
        private List<Question> questionList;
        private HashMap<Long, Integer> marksMap;

        private LayoutInflater layoutInflater;
        private LinearLayout contentLayout;
        /**
         * questionLayout and its child views are one reusable question template inside
         * contentLayout. Each question is written into it, measured and drawn in turn.
         */
        private LinearLayout questionLayout;
        private TextView questionLabel;
        private ImageView questionImage;
        private TextView questionContent;
        private TextView explanationView;
        private List<View> answerViews = new ArrayList<>();
        /**
         * Four holders built in layout, one per answer row, in the same order as the answer list.
         */
        private List<AnswerViewHolder> answerHolders = new ArrayList<>();

        /**
         * The width the question template is measured at: contentLayout's measured width less the
         * left and right margins.
         */
        private int answerWidthPx;
        private int correctColor;
        private int wrongColor;

        /**
         * The page size in PostScript points (72 per inch), which is also the size of each PDF
         * page and of the views drawn onto it.
         */
        private int pageWidthPts;
        private int pageHeightPts;
        private int spacingPx;
        private int marginPx;

        /**
         * A full layout runs only when the printable pixel size has changed. It rebuilds the view
         * template and counts pages on a background AsyncTask, then reports through the callback.
         */
        @Override
        public void onLayout(final PrintAttributes oldAttributes,
                             final PrintAttributes newAttributes,
                             final CancellationSignal cancellationSignal,
                             final LayoutResultCallback callback,
                             final Bundle bundle)
        {
            // A request cancelled before it starts is reported straight away without any work.
            if(cancellationSignal.isCanceled())
            {
                callback.onLayoutCancelled();
                return;
            }

            boolean changed = false;

            // The larger of the two resolutions is used for both axes, so the size change check
            // and printContext share a single density.
            int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(),
                    newAttributes.getResolution().getVerticalDpi());
            // Mils are thousandths of an inch. For example, 8500 mils at 300 dpi is 8.5 × 300 =
            // 2550 px, and with 250-mil left and right margins (75 px each) the printable width is
            // 2400 px.
            int pageWidthMilsToPx = (int)((newAttributes.getMediaSize().getWidthMils() / 1000f) * dpi);
            int rightMarginPx = (int)((newAttributes.getMinMargins().getRightMils() / 1000f) * dpi);
            int leftMarginPx = (int)((newAttributes.getMinMargins().getLeftMils() / 1000f) * dpi);
            int pageWidthCalc = pageWidthMilsToPx - leftMarginPx - rightMarginPx;
            // The fields start at 0, so the first call normally counts as changed and does a full
            // layout.
            if(pageWidthPx != pageWidthCalc)
            {
                pageWidthPx = pageWidthCalc;
                changed = true;
            }

            int pageHeightMilsToPx = (int)((newAttributes.getMediaSize().getHeightMils() / 1000f) * dpi);
            int topMarginPx = (int)((newAttributes.getMinMargins().getTopMils() / 1000f) * dpi);
            int bottomMarginPx = (int)((newAttributes.getMinMargins().getBottomMils() / 1000f) * dpi);
            int pageHeightCalc = pageHeightMilsToPx - topMarginPx - bottomMarginPx;
            if(pageHeightPx != pageHeightCalc)
            {
                pageHeightPx = pageHeightCalc;
                changed = true;
            }

            // A new print context is built only on the first layout or when the printer density
            // changes. The colours are set here with it, so they are ready before any write.
            if (printContext == null || printContext.getResources().getConfiguration().densityDpi != dpi) {
                Configuration configuration = new Configuration();
                configuration.densityDpi = dpi;

                // Only densityDpi is set on this Configuration, and the base theme is applied so
                // themed attributes resolve in the inflated layouts.
                printContext = createConfigurationContext(configuration);
                printContext.setTheme(AppResourceIds.StyleRes.BaseAppTheme);
                correctColor = Color.parseColor("#1BCD65");
                wrongColor = Color.parseColor("#E04C4C");
            }

            // An unchanged size returns the cached info with false, which tells the framework that
            // the document content has not changed.
            if(!changed)
            {
                callback.onLayoutFinished(documentInfo, false);
                return;
            }

            // Fresh snapshots are taken on each full layout, so a reprint after a re-layout
            // reflects the current marks.
            questionList = getQuestions();
            marksMap = getMarksMap();

            new AsyncTask<Void, Integer, PrintDocumentInfo>()
            {
                @Override
                protected void onPreExecute()
                {
                    // Cancelling the print request cancels this task, and its onCancelled then
                    // reports the layout as cancelled.
                    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            cancel(true);
                        }
                    });

                    // Kept for onWrite, which builds its PrintedPdfDocument from these attributes.
                    printAttributes = newAttributes;
                    // 72 points per inch. For example, 8500 mils gives 8.5 × 72 = 612 pts.
                    pageWidthPts = (int)((printAttributes.getMediaSize().getWidthMils() / 1000f) * 72);
                    pageHeightPts = (int)((printAttributes.getMediaSize().getHeightMils() / 1000f) * 72);
                    // sizes are given relative to a page height of 11.69 and scaled to the page in pts
                    double spacingMm = 0.25;
                    double pageHeightMm = 11.69;
                    // For example, with an 842-pt page height, 842 × 0.25 / 11.69 gives 18 pts
                    // between questions.
                    spacingPx = (int) (pageHeightPts * spacingMm / pageHeightMm); // pts
                }

                @Override
                protected PrintDocumentInfo doInBackground(Void... params) {
                    // The inflater comes from printContext, so the PDF layouts use its density and
                    // theme rather than the screen's.
                    layoutInflater = (LayoutInflater) printContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // contentLayout fills the page and holds only questionLayout. Its padding
                    // supplies the page margin each time a question is drawn.
                    contentLayout = new LinearLayout(printContext);
                    contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    contentLayout.setOrientation(LinearLayout.VERTICAL);

                    // sizes are given relative to this page height
                    double pageHeightMm = 11.69;
                    double marginMm = 0.5;
                    // For example, an 842-pt page height gives a margin of 36 on every side.
                    marginPx = (int) (pageHeightPts * marginMm / pageHeightMm); // pts
                    contentLayout.setPadding(marginPx, marginPx, marginPx, marginPx);

                    // Init question view
                    questionLayout = (LinearLayout) layoutInflater.inflate(AppResourceIds.LayoutRes.pdf_item_question, contentLayout, false);
                    // Item paddings, label padding and image height all scale with the page height
                    // in the same way as the margin.
                    int horizItemPadding = (int)(pageHeightPts * 0.09 / pageHeightMm); // pts
                    int vertItemPadding = (int)(pageHeightPts * 0.105 / pageHeightMm); // pts

                    questionLayout.setPadding(horizItemPadding, vertItemPadding, horizItemPadding, vertItemPadding);
                    contentLayout.addView(questionLayout);

                    // Title of question/marks
                    questionLabel = (TextView) questionLayout.findViewById(AppResourceIds.IdRes.question_label_textview);
                    // All text sizes in the PDF take the same factor of the page height.
                    questionLabel.setTextSize(pageHeightPts * 0.009469697F); // pts
                    double iconPaddingValueMm = 0.175;
                    int labelPaddingBottom = (int)(pageHeightPts * iconPaddingValueMm / pageHeightMm);
                    questionLabel.setPadding(0, 0, 0, labelPaddingBottom); // pts

                    // Init question image view
                    questionImage = (ImageView) questionLayout.findViewById(AppResourceIds.IdRes.question_imageview);
                    double maxHeightMm = 2.5;
                    // Caps a question image at 2.5 / 11.69 of the page height. For example, 842
                    // pts gives a cap of 180.
                    questionImage.setMaxHeight((int)(pageHeightPts * maxHeightMm / pageHeightMm)); // pts

                    int imageMarginBottom = (int)(pageHeightPts * iconPaddingValueMm / pageHeightMm);
                    questionImage.setPadding(0, 0, 0, imageMarginBottom); // pts

                    // Init question text view
                    questionContent = (TextView) questionLayout.findViewById(AppResourceIds.IdRes.question_content_textview);
                    questionContent.setTextSize(pageHeightPts * 0.009469697F); // pts
                    int contentMarginBottom = (int)(pageHeightPts * iconPaddingValueMm / pageHeightMm);
                    questionContent.setPadding(0, 0, 0, contentMarginBottom); // pts

                    // Init answer views
                    LinearLayout answersPlaceholder = (LinearLayout) questionLayout.findViewById(AppResourceIds.IdRes.answers_container);

                    // The page height is passed as the size basis, so the answer rows scale with
                    // it just as the other elements do.
                    View answerView1 = createAnswerView(answersPlaceholder, layoutInflater, pageHeightPts);
                    View answerView2 = createAnswerView(answersPlaceholder, layoutInflater, pageHeightPts);
                    View answerView3 = createAnswerView(answersPlaceholder, layoutInflater, pageHeightPts);
                    View answerView4 = createAnswerView(answersPlaceholder, layoutInflater, pageHeightPts);

                    answersPlaceholder.addView(answerView1);
                    answersPlaceholder.addView(answerView2);
                    answersPlaceholder.addView(answerView3);
                    answersPlaceholder.addView(answerView4);

                    // The lists are cleared before they are filled, so a repeated layout does not
                    // keep holders for views from an earlier template.
                    answerViews.clear();
                    answerViews.add(answerView1);
                    answerViews.add(answerView2);
                    answerViews.add(answerView3);
                    answerViews.add(answerView4);

                    answerHolders.clear();
                    answerHolders.add(new AnswerViewHolder(answerView1));
                    answerHolders.add(new AnswerViewHolder(answerView2));
                    answerHolders.add(new AnswerViewHolder(answerView3));
                    answerHolders.add(new AnswerViewHolder(answerView4));

                    // Init question explanation textView
                    explanationView = (TextView) questionLayout.findViewById(AppResourceIds.IdRes.explanation_textview);
                    explanationView.setTextSize(pageHeightPts * 0.009469697F); // pts
                    int explanationPaddingTop = (int)(pageHeightPts * iconPaddingValueMm / pageHeightMm);
                    explanationView.setPadding(0, explanationPaddingTop, 0, 0); // pts

                    // Measures the full template at page size so that contentLayout's width is
                    // known for answerWidthPx.
                    measureView(contentLayout, pageWidthPts, pageHeightPts);

                    // For example, a 612-pt page width with 36-pt margins leaves 540 pts for each
                    // question.
                    answerWidthPx = contentLayout.getMeasuredWidth() - marginPx * 2;

                    // Result pageCount and document
                    int avaiableHeight = pageHeightPts - marginPx * 2;
                    // Counting starts at the header page plus the first question page. Each
                    // question that does not fit the space left adds a page. For example, with 770
                    // pts of space, 18-pt spacing and three 300-pt questions, the space drops to
                    // 452, then 134, and the third question starts page 3.
                    int pageCount = 2; // one for header and one for the first question
                    for (int questionIndex = 0; questionIndex < questionList.size(); questionIndex++)
                    {
                        // Stops early when the framework cancels; returning null leads to
                        // onCancelled rather than onPostExecute.
                        if (isCancelled()) {
                            return null;
                        }

                        Question question = questionList.get(questionIndex);
                        questionLabel.setText("Question " +  (questionIndex + 1));

                        // The template is filled exactly as onWrite fills it, so the heights
                        // measured here match the heights drawn.
                        if(TextUtils.isEmpty(question.getImageName()))
                        {
                            questionImage.setVisibility(View.GONE);
                        }
                        else
                        {
                            questionImage.setVisibility(View.VISIBLE);
                            // Resource names are lowercased before lookup, and getIdentifier
                            // returns 0 when no drawable has that name.
                            int imageResId = getResources().getIdentifier(question.getImageName().toLowerCase(), "drawable",
                                    printContext.getPackageName());
                            questionImage.setImageResource(imageResId);
                        }

                        questionContent.setText(question.getText());

                        List<Answer> answers = question.getAnswers();
                        // Only four answer holders exist, so a question with more than four
                        // answers would throw here.
                        for(int i = 0; i < answers.size(); i++)
                        {
                            Answer answer = answers.get(i);
                            AnswerViewHolder answerViewHolder = answerHolders.get(i);

                            if(!TextUtils.isEmpty(answer.getImageName()))
                            {
                                answerViewHolder.imageView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setVisibility(View.GONE);

                                int imageResId = getResources().getIdentifier(answer.getImageName().toLowerCase(), "drawable",
                                        printContext.getPackageName());
                                answerViewHolder.imageView.setImageResource(imageResId);
                            }
                            else
                            {
                                answerViewHolder.imageView.setVisibility(View.GONE);
                                answerViewHolder.textView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setText(answer.getText());
                            }
                        }

                        explanationView.setText("Explanation: " + question.getExplanation());

                        // The width is fixed to the question width and the height is left open, so
                        // the measured height is the question's natural height.
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(answerWidthPx, View.MeasureSpec.EXACTLY);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        questionLayout.measure(widthMeasureSpec, heightMeasureSpec);
                        int questionHeight = questionLayout.getMeasuredHeight();

                        // A question is never split. One at least as tall as the space left opens
                        // a new page, and its own height plus spacing is taken from the fresh
                        // page.
                        if (questionHeight >= avaiableHeight) {
                            pageCount++;
                            avaiableHeight = pageHeightPts - marginPx * 2 - questionHeight - spacingPx;
                        }
                        else
                            avaiableHeight -= questionHeight + spacingPx;
                    }
                    // Stored on the adapter, since a local variable with the same name shadows the
                    // field in this method.
                    PdfPrintAdapter.this.pageCount = pageCount;

                    PrintDocumentInfo info = new PrintDocumentInfo.Builder("TheoryTestResults.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pageCount)
                            .build();

                    // onPostExecute stores the info, which the no-change path at the top returns,
                    // before it reports the new layout.
                    return info;
                }

                // Caches the info before reporting, so the next unchanged layout can return it.
                @Override
                protected void onPostExecute(PrintDocumentInfo info) {
                    documentInfo = info;
                    callback.onLayoutFinished(info, true);
                }

                @Override
                protected void onCancelled(PrintDocumentInfo info) {
                    callback.onLayoutCancelled();
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Draws the requested pages into a PDF and writes it to the destination on a background
         * AsyncTask, repeating the pagination from onLayout. Pages outside the requested ranges
         * are measured but not drawn.
         */
        @Override
        public void onWrite(final PageRange[] pages,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback) {
            // A write cancelled before it starts is reported at once, and no document is created.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            new AsyncTask<Void, Integer, Void>() {
                // Created when the task object is built, from the printAttributes that the last
                // full layout stored.
                final PrintedPdfDocument mPdfDocument = new PrintedPdfDocument(ResultsActivity.this, printAttributes);
                // Keys are positions 0, 1, 2 and so on, and values are the page numbers written in
                // ascending order. toPageRanges turns these into the ranges reported.
                final SparseIntArray mWrittenPages = new SparseIntArray();

                @Override
                protected void onPreExecute() {
                    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            cancel(true);
                        }
                    });
                }

                @Override
                protected Void doInBackground(Void... params) {

                    // Page 0 is always the header, drawn only when requested and finished inside
                    // drawHeader.
                    if(isPageInRange(pages, 0)) {
                        drawHeader(mPdfDocument);
                        mWrittenPages.append(mWrittenPages.size(), 0);
                    }

                    // Question pages are numbered from 1. A page is started only when it is in a
                    // requested range and stays open until a question overflows it.
                    PdfDocument.Page page = null;
                    int pageIndex = 1;
                    int avaiableHeight = pageHeightPts - marginPx * 2;
                    for (int questionIndex = 0; questionIndex < questionList.size(); questionIndex++)
                    {
                        if (isCancelled()) {
                            return null;
                        }
                        Question question = questionList.get(questionIndex);
                        // May be null for a question with no recorded picks; containsId then
                        // returns false.
                        List<Long> userAnswerIds = clickedIds.get(question.getId());

                        questionLabel.setText("Question " +  (questionIndex + 1));

                        // The snapshot's mark chooses the label suffix: -1 gives Wrong, 1 gives
                        // Correct and any other value gives Not attempted.
                        int mark = marksMap.get(question.getId());
                        if(mark == -1)
                        {
                            questionLabel.append(" (Wrong)");
                        }
                        else if(mark == 1)
                        {
                            questionLabel.append(" (Correct)");
                        }
                        else
                            questionLabel.append(" (Not attempted)");

                        if(TextUtils.isEmpty(question.getImageName()))
                        {
                            questionImage.setVisibility(View.GONE);
                        }
                        else
                        {
                            questionImage.setVisibility(View.VISIBLE);
                            int imageResId = getResources().getIdentifier(question.getImageName().toLowerCase(), "drawable",
                                    printContext.getPackageName());
                            questionImage.setImageResource(imageResId);
                        }

                        questionContent.setText(question.getText());

                        List<Answer> answers = question.getAnswers();
                        for(int i = 0; i < answers.size(); i++) {
                            Answer answer = answers.get(i);
                            AnswerViewHolder answerViewHolder = answerHolders.get(i);

                            if (!TextUtils.isEmpty(answer.getImageName())) {
                                answerViewHolder.imageView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setVisibility(View.GONE);

                                int imageResId = getResources().getIdentifier(answer.getImageName().toLowerCase(), "drawable",
                                        printContext.getPackageName());
                                answerViewHolder.imageView.setImageResource(imageResId);
                            } else {
                                answerViewHolder.imageView.setVisibility(View.GONE);
                                answerViewHolder.textView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setText(answer.getText());
                            }

                            // if answer is correct
                            if (answer.isCorrect()) {
                                // A correct answer always gets the tick icon, and its text turns
                                // green only if the user picked it.
                                answerViewHolder.iconView.setImageResource(AppResourceIds.DrawableRes.ic_tick);

                                // answer is correct and user has chosen it as answer
                                if(containsId(userAnswerIds, answer.getId()))
                                    answerViewHolder.textView.setTextColor(correctColor);
                                else
                                    answerViewHolder.textView.setTextColor(Color.BLACK);
                            }
                            // answer is wrong
                            else {
                                // if user chose it as wrong answer
                                if(containsId(userAnswerIds, answer.getId()))
                                {
                                    // A wrong answer the user picked gets the cross icon and red
                                    // text.
                                    answerViewHolder.iconView.setImageResource(AppResourceIds.DrawableRes.ic_cross_auxiliary);
                                    answerViewHolder.textView.setTextColor(wrongColor);
                                }
                                else
                                {
                                    // Resource 0 clears the icon, so an unpicked wrong answer
                                    // shows no mark.
                                    answerViewHolder.iconView.setImageResource(0);
                                    answerViewHolder.textView.setTextColor(Color.BLACK);
                                }
                            }
                        }

                        explanationView.setText("Explanation: " + question.getExplanation());

                        // Opens the first question page when it is requested, so questions that
                        // start on page 1 have a canvas.
                        if(page == null && isPageInRange(pages, pageIndex))
                        {
                            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidthPts, pageHeightPts, pageIndex)
                                    .create();
                            page = mPdfDocument.startPage(pageInfo);
                            mWrittenPages.append(mWrittenPages.size(), pageIndex);
                        }

                        // The same measurement as in onLayout, so page breaks fall in the same
                        // places.
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(answerWidthPx, View.MeasureSpec.EXACTLY);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        questionLayout.measure(widthMeasureSpec, heightMeasureSpec);
                        int questionHeight = questionLayout.getMeasuredHeight();

                        // By default the question is drawn onto whichever page is open. Requested
                        // pages only decide whether a page exists at all.
                        boolean shouldDraw = page != null;
                        // When the question does not fit, the open page is finished first, because
                        // PdfDocument allows only one page open at a time.
                        if (questionHeight >= avaiableHeight) {

                            if(page != null)
                            {
                                mPdfDocument.finishPage(page);
                                page = null;
                            }
                            // stop if the task was cancelled meanwhile
                            if(isCancelled())
                                return null;

                            // The space is reset to a full page without taking this question off
                            // yet; the subtraction after drawing does that, and together they give
                            // the same result as onLayout.
                            ++pageIndex;
                            avaiableHeight = pageHeightPts - marginPx * 2;

                            // The new page is started only if requested, and the overflowing
                            // question is drawn only in that case.
                            if(page == null && isPageInRange(pages, pageIndex))
                            {
                                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidthPts, pageHeightPts, pageIndex)
                                        .create();

                                page = mPdfDocument.startPage(pageInfo);
                                mWrittenPages.append(mWrittenPages.size(), pageIndex);

                                shouldDraw = true;
                            }
                            else
                                shouldDraw = false;
                        }

                        if(shouldDraw)
                        {
                            // contentLayout is measured and laid out before drawing so its
                            // children take their new text and visibility.
                            measureView(contentLayout, pageWidthPts, pageHeightPts);

                            contentLayout.layout(0, 0,
                                    contentLayout.getMeasuredWidth(),
                                    contentLayout.getMeasuredHeight());

                            // Each draw paints the whole template at the canvas's current offset,
                            // including the margin padding.
                            contentLayout.draw(page.getCanvas());
                            // Moves the canvas down by the question height plus spacing, so the
                            // next question on the same page is drawn below this one. A new page
                            // starts from an untranslated canvas.
                            page.getCanvas().translate(0, questionLayout.getMeasuredHeight() + spacingPx);
                        }

                        // Space is used up even when the question is not drawn, so page numbers
                        // stay in step with onLayout's count.
                        avaiableHeight -= questionLayout.getMeasuredHeight() + spacingPx;
                    }

                    // Finish the last page
                    if(page != null) {
                        // The last page is open here only if it was requested and a question was
                        // drawn on it.
                        mPdfDocument.finishPage(page);
                    }

                    // Write PDF document to file
                    try {
                        // The whole document, with only the requested pages, is written to the
                        // print framework's descriptor.
                        mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                        PageRange[] writtenPagesArray = toPageRanges(mWrittenPages);
                        callback.onWriteFinished(writtenPagesArray);
                    } catch (IOException e) {
                        // Any write error is reported as a failure with no message.
                        callback.onWriteFailed(null);
                    } finally {
                        if(crashReportsEnabled)
                        {
                            Crashlytics.log("mPdfDocument.close() inside doInBackground()");
                        }
                        // Closing in finally releases the document whether the write succeeded or
                        // failed.
                        mPdfDocument.close();
                    }

                    return null;
                }

                // Runs after doInBackground returns early on cancellation. It reports the cancel,
                // then finishes any open page before closing the document.
                @Override
                protected void onCancelled(Void result) {
                    callback.onWriteCancelled();

                    // finish the page that is still open; PdfDocument keeps it in a private field
                    try {
                        // Any failure of this reflective access, such as a missing field, is
                        // caught and printed, so the close below still runs.
                        Field currentPageField = mPdfDocument.getClass().getSuperclass().getDeclaredField("mCurrentPage");
                        currentPageField.setAccessible(true);
                        Object mCurrentPage = currentPageField.get(mPdfDocument);

                        if(mCurrentPage != null)
                            mPdfDocument.finishPage((PdfDocument.Page)mCurrentPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(crashReportsEnabled)
                    {
                        Crashlytics.log("mPdfDocument.close() inside onCancelled()");
                    }
                    mPdfDocument.close();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //<editor-fold desc="isPageInRange(), toPageRanges()">
        private boolean isPageInRange(PageRange[] ranges, int page) {
            // True when any range contains the page, inclusive at both ends. For example, ranges
            // [0-0] and [3-5] contain pages 0, 3, 4 and 5.
            final int rangeCount = ranges.length;
            for (int i = 0; i < rangeCount; i++) {
                PageRange range = ranges[i];
                if ((range.getStart() <= page) && (range.getEnd() >= page)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Merges runs of written page numbers into ranges. Values that differ by at most 1 from
         * the current end join that range, so 0, 1, 2, 5 give [0-2] and [5-5].
         */
        private PageRange[] toPageRanges(SparseIntArray writtenPages) {
            List<PageRange> pageRanges = new ArrayList<PageRange>();
            final int size = writtenPages.size();
            for (int index = 0; index < size; index++) {
                // The for loop's own increment moves past the last value merged by the inner loop,
                // so each value lands in exactly one range.
                int startPage = writtenPages.valueAt(index);
                int endPage = startPage;

                // extend the range while the following written pages are consecutive
                while ((index + 1 < size) && ((writtenPages.valueAt(index + 1) - endPage) <= 1)) {
                    index++;
                    endPage = writtenPages.valueAt(index);
                }

                PageRange pageRange = new PageRange(startPage, endPage);
                pageRanges.add(pageRange);
            }

            PageRange[] pageRangeArray = new PageRange[pageRanges.size()];
            pageRanges.toArray(pageRangeArray);
            return pageRangeArray;
        }//</editor-fold>

        /**
         * Draws page 0 in two passes. A vertical layout of logo, titles and date is drawn first,
         * then the results chart is scaled into the space reserved for it. The activity's adapter
         * binds the chart, so it shows the on-screen results.
         */
        private void drawHeader(PrintedPdfDocument document)
        {
            // The header is always page 0, matching the isPageInRange(pages, 0) check in onWrite.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidthPts, pageHeightPts, 0)
                    .create();

            PdfDocument.Page page = document.startPage(pageInfo);

            // Starting to draw the first page
            LinearLayout firstPage = new LinearLayout(printContext);
            firstPage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            firstPage.setOrientation(LinearLayout.VERTICAL);

            ImageView logo = new ImageView(printContext);
            logo.setImageResource(AppResourceIds.DrawableRes.no_hpt_icon);
            // sizes are given relative to this page height
            double logoSizeMm = 0.8125;
            double pageHeightMm = 11.69;
            // For example, an 842-pt page height gives a 58-pt square logo.
            int logoSize = (int) (pageHeightPts * logoSizeMm / pageHeightMm); // pts
            LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            double logoTopMarginMm = 0.5625;
            double logoBottomMarginMm = 0.3325;
            logoLayoutParams.setMargins(0, (int)(pageHeightPts * logoTopMarginMm / pageHeightMm), 0, (int)(pageHeightPts * logoBottomMarginMm / pageHeightMm));
            logo.setLayoutParams(logoLayoutParams);


            TextView headerInTitle = new TextView(printContext);
            headerInTitle.setText(AppResourceIds.StringRes.pdf_header_in_title);
            headerInTitle.setTextColor(AppHelper.getThemeColor(printContext, AppResourceIds.ColorRes.cellTextColor));
            headerInTitle.setTextSize(pageHeightPts * 0.013257576F); // pts
            headerInTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            headerInTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View whiteSpaceView = new View(printContext);
            // This spacer and chartPreviewWhitespace share the leftover height equally, which
            // pushes the title block and the chart area toward the middle of the page.
            whiteSpaceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            TextView headerTitle = new TextView(printContext);
            headerTitle.setText("Practice Test");
            headerTitle.setTextColor(AppHelper.getThemeColor(printContext, AppResourceIds.ColorRes.cellTextColor));
            headerTitle.setTypeface(null, Typeface.BOLD);
            headerTitle.setTextSize(pageHeightPts * 0.022727273F); // pts
            headerTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            headerTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView headerSubtitle = new TextView(printContext);
            headerSubtitle.setText(completedAtText);
            headerSubtitle.setTextColor(AppHelper.getThemeColor(printContext, AppResourceIds.ColorRes.cellTextColor));
            headerSubtitle.setTextSize(pageHeightPts * 0.013888889F); // pts
            headerSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);

            double headerVertMarginsMm = 0.1625;
            double headerBottomMarginMm = 0.1925;
            LinearLayout.LayoutParams headerSubtitleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerSubtitleLayoutParams.setMargins(0, (int)(pageHeightPts * headerVertMarginsMm / pageHeightMm), 0,
                    (int)(pageHeightPts * headerBottomMarginMm / pageHeightMm));

            headerSubtitle.setLayoutParams(headerSubtitleLayoutParams);

            // space reserved for the results chart
            View chartPreviewBottomMargin = new View(printContext);

            double chartHeightMm = 3.75;

            // The empty view below sets aside this height for the chart. For example, 842 pts
            // gives 270.
            int chartHeightPts = (int)(pageHeightPts * chartHeightMm / pageHeightMm);
            chartPreviewBottomMargin.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chartHeightPts));

            View chartPreviewWhitespace = new View(printContext);
            chartPreviewWhitespace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            firstPage.addView(logo);
            firstPage.addView(headerInTitle);
            firstPage.addView(whiteSpaceView);
            firstPage.addView(headerTitle);
            firstPage.addView(headerSubtitle);
            firstPage.addView(chartPreviewBottomMargin);
            firstPage.addView(chartPreviewWhitespace);

            // The layout is measured and laid out at page size before drawing, because these views
            // are never attached to a window.
            measureView(firstPage, pageWidthPts, pageHeightPts);

            firstPage.layout(0, 0, firstPage.getMeasuredWidth(), firstPage.getMeasuredHeight());
            firstPage.draw(page.getCanvas());

            // Add results chart
            View resultsChartView = layoutInflater.inflate(AppResourceIds.LayoutRes.item_results_chart, firstPage, false);
            // The chart row is inflated from printContext and attached to nothing. It is used only
            // to draw onto the canvas.
            ResultsViewHolder resultsViewHolder = new ResultsViewHolder(resultsChartView);

            // Make sure that adapter fill all the elements
            questionsAdapter.bindResults(resultsViewHolder);

            // Change progressbar circle drawable
            ProgressBar progressBar = (ProgressBar) resultsChartView.findViewById(AppResourceIds.IdRes.ring_progressbar);
            // mutate gives this progress bar its own drawable state, so making the inner circle
            // white does not change the same drawable elsewhere. The layer must be a LayerDrawable
            // holding a GradientDrawable with that id, or the casts fail.
            Drawable progressBarDrawable = progressBar.getProgressDrawable().mutate();
            GradientDrawable progressBarCircleDrawable = (GradientDrawable) ((LayerDrawable)progressBarDrawable).findDrawableByLayerId(AppResourceIds.IdRes.inner_part_of_progressbar);
            progressBarCircleDrawable.setColor(Color.WHITE);

            resultsViewHolder.percentView.setTextColor(AppHelper.getThemeColor(printContext, AppResourceIds.ColorRes.cellTextColor));
            resultsViewHolder.passFailView.setTextColor(AppHelper.getThemeColor(printContext, AppResourceIds.ColorRes.cellTextColor));
            resultsViewHolder.passMarkView.setColorToElements(AppHelper.getThemeColor(printContext, AppResourceIds.ColorRes.cellTextColor));
            resultsViewHolder.passMarkView.setVisibility(View.VISIBLE);
            resultsViewHolder.answeredView.setTextColor(AppHelper.getThemeColor(printContext, AppResourceIds.ColorRes.cellTextColor));

            // Unspecified specs let the chart take its natural size, which is then scaled to fit
            // the reserved area.
            resultsChartView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            resultsChartView.layout(0, 0, resultsChartView.getMeasuredWidth(), resultsChartView.getMeasuredHeight());

            // Fits the chart's natural height into the reserved height. For example, a 400-pt
            // chart in a 270-pt area gives 0.675.
            float scaleFactor = (float)chartHeightPts / resultsChartView.getMeasuredHeight();

            // Centres the scaled chart horizontally and places its top at the reserved view's top.
            // For example, a 612-wide page and a 500-wide chart at 0.675 give x = 306 − 168.75 =
            // 137.25.
            page.getCanvas().translate(
                    firstPage.getWidth() / 2 - ((resultsChartView.getMeasuredWidth() * scaleFactor) / 2),
                    chartPreviewBottomMargin.getTop()
            );

            // The scale is applied after the translate, so the offset is in page units and the
            // chart's own drawing is scaled.
            page.getCanvas().scale(scaleFactor, scaleFactor);
            resultsChartView.draw(page.getCanvas());

            document.finishPage(page);
        }

        /**
         * Turns exact page-size specs into child specs from the view's own layout params, so a
         * MATCH_PARENT dimension gets the exact size and WRAP_CONTENT gets at most that size. The
         * view must have layout params set, as contentLayout and firstPage do.
         */
        private void measureView(View view, int width, int height) {
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            view.measure(ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0, view.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, view.getLayoutParams().height));
        }

        /**
         * Inflates one answer row and sizes its padding, icon, image and text from the third
         * argument. Every caller here passes the page height in points, despite the parameter's
         * name.
         */
        private View createAnswerView(ViewGroup root, LayoutInflater inflater, int width)
        {
            double answerViewHeightMm = 0.28;

            // For example, 842 gives 842 × 0.28 / 11.69 = 20, so the row has 15 pts of horizontal
            // padding and 5 of vertical padding, and a 20-pt icon with a 10-pt gap after it.
            int answerViewHeight = (int)(width * answerViewHeightMm / 11.69d);
            View answerView = inflater.inflate(AppResourceIds.LayoutRes.pdf_item_answer, root, false);

            AnswerViewHolder answerViewHolder = new AnswerViewHolder(answerView);
            float padding = answerViewHeight;
            answerView.setPadding((int)(padding * 0.75f), (int)(padding * 0.25f), (int)(padding * 0.75f), (int)(padding * 0.25f));

            // The icon is a square as tall as the row unit, centred vertically beside the answer
            // text or image.
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(answerViewHeight, answerViewHeight);
            iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            iconLayoutParams.setMargins(0, 0, (int)(padding * 0.5f), 0);
            answerViewHolder.iconView.setLayoutParams(iconLayoutParams);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            // The icon box has a light grey border and rounded corners, both scaled to the row
            // unit. For example, a unit of 20 gives a 2-pt stroke and a 4-pt radius.
            drawable.setStroke((int) (answerViewHeight * 0.1), Color.parseColor("#ffd9d9d9"));
            drawable.setCornerRadius((float) (answerViewHeight * 0.2));
            answerViewHolder.iconView.setBackground(drawable);

            // An answer image may be up to three row units tall, and its left padding equals one
            // unit.
            answerViewHolder.imageView.setMaxHeight(answerViewHeight * 3);
            answerViewHolder.imageView.setPadding(answerViewHeight, (int)(padding * 0.1f), (int)(padding * 0.1f), (int)(padding * 0.1f));

            // The same text factor as the question text, so answers and questions print at one
            // size.
            float textSize = width * 0.009469697F;
            answerViewHolder.textView.setTextSize(textSize);

            return answerView;
        }

        /**
         * Finds whether an answer id is among the user's picks by a linear scan. A null list,
         * meaning no picks, gives false.
         */
        private boolean containsId(List<Long> ids, long id)
        {
            if(ids == null)
                return false;

            for(int i = 0; i < ids.size(); i++)
            {
                // Each element is unboxed to long before the comparison, so values are compared
                // and not object identity.
                if(ids.get(i) == id)
                    return true;
            }

            return false;
        }
    }

    /**
     * Sets the band's two-line label and returns whether it passed. A band passes at 80% correct
     * or more, and an empty band passes. For example, 8 of 10 gives 0.8 and passes, while 7 of 10
     * fails.
     */
    private boolean updateBandText(int questionsInBand, int correctInBand, int bandNumber, TextView bandTextView) {
        boolean wasPassed;
        if (questionsInBand > 0) {
            // The float cast avoids integer division, which would turn 7 of 10 into 0 and 10 of 10
            // into 1.
            if ((float) correctInBand / questionsInBand >= 0.8F)
                wasPassed = true;
            else
                wasPassed = false;
        } else
            wasPassed = true;

        // The label reads "Band N", a line break, then Passed or Failed, in the same form as the
        // N/A labels set in onCreate.
        bandTextView.setText("Band " + bandNumber + "\n" + (wasPassed ? "Passed" : "Failed"));
        return wasPassed;
    }
}
