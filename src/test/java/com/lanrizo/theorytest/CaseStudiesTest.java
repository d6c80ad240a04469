/*
 * Robolectric tests drive the app from the main activity's navigation drawer into the case-study
 * list, then through the case-study question activity to its results and review screens. openList
 * sets the shared fields mainController, main and list, so it, or startTest, must run before
 * tapRow or starResId. Each screen change is followed by building the activity from the intent the
 * previous one started, and every click is followed by idling the main looper. The tests also
 * check what the question activity saves to shared preferences and to the SQLite database.
 */
package com.lanrizo.theorytest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrizo.theorytest.case_studies.CaseStudiesQuestionsActivity;
import com.lanrizo.theorytest.case_studies.CaseStudy;
import com.lanrizo.theorytest.case_studies.LockedViewHolder;
import com.lanrizo.theorytest.case_studies.UnlockedViewHolder;
import com.lanrizo.theorytest.questions.QuestionsReviewActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Case studies: the list from the drawer, the case-study test, its results and review. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaseStudiesTest {

    /**
     * Only the first words of each scenario, matched with contains against the whole dialog text.
     */
    private static final String SCENARIO_1 = "You are driving along a busy high street";
    private static final String SCENARIO_2 = "You are giving a new pupil their second lesson";

    /**
     * Kept so a test can pause and resume the main activity after leaving the case-study test.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private RecyclerView list;

    /**
     * Runs the tasks queued on the main looper, so clicks, fragment changes and dialogs they post
     * are in place before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the intent recorded as started by from, checks its target class, then builds the next
     * activity from that same intent so its extras, such as the selected case studies, reach it.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle();
        return next;
    }

    private void openList() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = mainController.get();
        idle();
        // Acts as a tap on the drawer's case-studies item, which puts the list on screen before it
        // is looked up below.
        main.getNavigationView().getMenu().performIdentifierAction(R.id.case_studies_nav_item, 0);
        idle();
        list = main.findViewById(R.id.case_studies_recyclerview);
    }

    /**
     * Uses the child index as the adapter position, which holds only while the list has not
     * scrolled; the tests use rows 0 to 2.
     */
    private void tapRow(int position) {
        list.getChildAt(position).performClick();
        idle();
    }

    private static String dialogText(Dialog dialog) {
        return Shots.texts(dialog.getWindow().getDecorView()).toString();
    }

    /** Case studies 1 and 2 picked, the test started, the first scenario dismissed. */
    private CaseStudiesQuestionsActivity startTest() {
        openList();
        tapRow(0);
        tapRow(1);
        main.findViewById(R.id.start_textview).performClick();
        CaseStudiesQuestionsActivity test = follow(main, CaseStudiesQuestionsActivity.class);
        // The scenario dialog for case study 1 is expected to appear as soon as the test activity
        // starts.
        AlertDialog scenario = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(scenario), scenario.isShowing() && dialogText(scenario).contains(SCENARIO_1));
        scenario.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return test;
    }

    /** Clicks the correct (first) answer of the question on the current page. */
    private static void answerCorrectly(Activity test) {
        ViewGroup answers = test.findViewById(R.id.answers_container);
        answers.getChildAt(0).performClick();
        // Moves the looper clock two seconds ahead, so that tasks posted with a delay after
        // answering also run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    private static int starResId(RecyclerView list, int position) {
        ImageView star = ((UnlockedViewHolder) list.findViewHolderForAdapterPosition(position)).star1;
        // Returns the drawable resource behind the row's first star, which tells whether it is
        // shown on or off.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsCaseStudiesAndStartsTheSelectionInPickOrder() throws Exception {
        openList();
        List<String> texts = Shots.texts(list);
        assertTrue(texts.toString(), texts.contains("Case Study 1") && texts.contains("Case Study 3"));
        // Row 2 is expected to be locked, so it uses a different view holder.
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof LockedViewHolder);
        assertEquals(R.drawable.abc_btn_rating_star_off_mtrl_alpha, starResId(list, 0));

        // Row 1 is tapped before row 0, so the extras checked below show that the selection keeps
        // tap order: ids "2" then "1".
        tapRow(1);
        tapRow(0);
        assertEquals(View.VISIBLE, ((UnlockedViewHolder) list.findViewHolderForAdapterPosition(0)).selectedIcon.getVisibility());
        Shots.save(main, "case-studies-list");

        shadowOf(main).clickMenuItem(R.id.case_studies_info_item);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Each case study describes"));

        main.findViewById(R.id.start_textview).performClick();
        ArrayList<CaseStudy> picked = shadowOf(main).getNextStartedActivity().getParcelableArrayListExtra("selected_case_studies");
        assertEquals(2, picked.size());
        assertEquals("2", picked.get(0).getId());
        assertEquals("1", picked.get(1).getId());
    }

    @Test
    public void emptySelectionStartsNothingAndALockedRowLeadsToTheFullVersion() {
        openList();
        main.findViewById(R.id.start_textview).performClick();
        // With nothing selected, Start launches no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Tapping the locked row opens the full-version fragment in the main container instead of
        // selecting it.
        tapRow(2);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(String.valueOf(shown), shown instanceof UnlockFullVersionFragment);
    }

    @Test
    public void caseStudyTestShowsEachScenarioOnceAndSavesOnExit() throws Exception {
        CaseStudiesQuestionsActivity test = startTest();
        answerCorrectly(test);
        // The answer is stored under a key for the question, here the first question of case study
        // 1.
        assertTrue(test.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).getInt("CS1Q1CaseStudy", 0) > 0);

        test.findViewById(R.id.next_question_button).performClick();
        idle();
        // The first Next stays within case study 1, so no new scenario dialog shows; the latest
        // dialog is still the dismissed one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        test.findViewById(R.id.next_question_button).performClick();
        idle();
        // The second Next reaches case study 2, whose scenario dialog should open by itself once.
        Dialog scenario = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(scenario), scenario.isShowing() && dialogText(scenario).contains(SCENARIO_2));
        Shots.save(scenario.getWindow().getDecorView(), "case-study-scenario");
        scenario.dismiss();

        // The scenario button opens the current scenario again on demand.
        test.findViewById(R.id.scenario_button).performClick();
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(SCENARIO_2));

        test.findViewById(R.id.exit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(test.isFinishing());
        // Flag 0 opens the app's database read-write, so the rows written on exit can be read
        // here.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(test.getDatabasePath("theory_database.db").getPath(), null, 0);
        Cursor logs = db.rawQuery("SELECT result FROM test_logs", null);
        assertTrue(logs.moveToFirst());
        // One question was answered, and it was answered correctly, so the logged result is
        // expected to be 100.
        assertEquals(100.0, logs.getDouble(0), 0.01);
        Cursor answerLogs = db.rawQuery("SELECT accepted_id FROM questions_logs_v2", null);
        assertTrue(answerLogs.moveToFirst());
        assertEquals("CS1Q1CaseStudy", answerLogs.getString(0));
        db.close();

        // Pausing and resuming the main activity lets the list show the new score; the list is
        // then looked up again before its star is read.
        mainController.pause().resume();
        idle();
        list = main.findViewById(R.id.case_studies_recyclerview);
        // After a full-score run, case study 1's star is expected to be on.
        assertEquals(R.drawable.abc_btn_rating_star_on_mtrl_alpha, starResId(list, 0));
    }

    @Test
    public void resultsAndReviewFindTheirCaseStudies() {
        CaseStudiesQuestionsActivity test = startTest();
        answerCorrectly(test);
        test.findViewById(R.id.results_button).performClick();
        idle();
        ResultsActivity results = follow(test, ResultsActivity.class);
        RecyclerView questions = results.findViewById(R.id.filtered_questions_recyclerview);
        assertTrue(Shots.texts(questions).toString(), Shots.texts(questions).toString().contains("The bus ahead signals"));

        // Child 1 of the results list is tapped to open the review for that question.
        questions.getChildAt(1).performClick();
        QuestionsReviewActivity review = follow(results, QuestionsReviewActivity.class);
        String shown = Shots.texts(review.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("The bus ahead signals"));
    }
}
