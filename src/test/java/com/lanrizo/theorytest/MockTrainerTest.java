/*
 * Exercises the mock test, personal trainer and learning curve screens end to end under
 * Robolectric, driving real activities against the app's SQLite database. Each test opens
 * MainActivity through a drawer item with open, which stores the controller and activity in fields
 * that later steps reuse to pause and resume the start screen. Intents that an activity starts are
 * taken from its shadow by follow and launched by hand, so a flow moves from screen to screen
 * inside one test. Results are checked through visible texts, dialogs and direct queries via
 * number, and the main looper is idled after clicks so posted work has run before each assertion.
 */
package com.lanrizo.theorytest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.mocktest.MockTestActivity;
import com.lanrizo.theorytest.personaltrainer.LearningCurveActivity;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mock test, personal trainer and learning curve, each reached from the start screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MockTrainerTest {

    /**
     * Set by open; tests call pause and resume on it so the start screen reloads its lists and
     * counts after another activity has written to the database.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Runs the tasks already due on the main looper without moving the clock, so work posted by a
     * click has finished; delayed tasks need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects texts through Shots from the activity's whole window; dialogs have their own
     * windows and are read separately through their own decor view.
     */
    private static List<String> texts(Activity activity) {
        return Shots.texts(activity.getWindow().getDecorView());
    }

    /**
     * Opens a writable handle through the app's own helper, so tests can seed rows before an
     * activity reads them and check afterwards what an activity wrote.
     */
    private static SQLiteDatabase db(Context context) {
        return new TheoryDatabase(context, true).getWritableDatabase();
    }

    /**
     * Returns the first column of the first row as a long, such as a COUNT(*) or a single stored
     * flag; longForQuery throws if the query yields no row.
     */
    private static long number(Context context, String sql) {
        return DatabaseUtils.longForQuery(db(context), sql, null);
    }

    /**
     * Clicks one button, such as BUTTON_POSITIVE, of the most recently shown dialog and then
     * idles; the cast fails if that dialog is not a support AlertDialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Each call builds a fresh, visible MainActivity, selects a drawer entry through its
     * navigation menu, and idles so the chosen screen is in place before the test reads it.
     */
    private void open(int navItem) {
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = controller.get();
        main.getNavigationView().getMenu().performIdentifierAction(navItem, 0);
        idle();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each started activity can
     * be followed only once; after checking the target class, the same intent, extras included,
     * launches the next activity.
     */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup().visible();
        idle();
        return next;
    }

    /**
     * Asks the pager's adapter for the item at the current position and returns that fragment's
     * view; the cast assumes the adapter yields Fragments.
     */
    private static View page(ViewPager pager) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** Picks the right answers of the page shown (the sample data lists them first). */
    private static void answerRight(ViewPager pager) {
        View page = page(pager);
        ViewGroup answers = page.findViewById(R.id.answers_container);
        answers.getChildAt(0).performClick();
        // Only questions that show this prompt get a second click.
        if (Shots.texts(page).contains("Choose 2 answers")) {
            answers.getChildAt(2).performClick();
        }
        // Moves the clock one second so delayed work after a choice can run; in the mock test,
        // twelve calls leave the pager on item 11, the last of 12.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Covers the mock start screen with no saved tests: the empty text, the info dialog, the
     * intent for MockTestActivity, and the full-version link, which puts UnlockFullVersionFragment
     * into main_container.
     */
    @Test
    public void mockStartScreenShowsTheSampleCurveTheBannerTheInfoAndStarts() {
        open(R.id.mock_test_nav_item);
        assertTrue(texts(main).contains("No results yet"));
        shadowOf(main).clickMenuItem(R.id.info_item);
        idle();
        assertTrue(Shots.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Mock Test info"));
        ShadowDialog.getLatestDialog().dismiss();

        // Only the requested intent is checked here; the mock test itself is not launched.
        main.findViewById(R.id.start_textview).performClick();
        assertEquals(MockTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.full_version_textview).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof UnlockFullVersionFragment);
    }

    /**
     * Plays one timed test through to its results, then leaves a second one early, and checks that
     * the start screen lists only the first.
     */
    @Test
    public void timedMockTestIsListedButNotWhenExited() throws Exception {
        open(R.id.mock_test_nav_item);
        main.findViewById(R.id.start_textview).performClick();
        MockTestActivity mock = follow(main, MockTestActivity.class).get();
        ViewPager pager = mock.findViewById(R.id.questions_viewpager);
        // Drawn from the two unlocked topics only.
        assertTrue(texts(mock).contains("1 of 12"));
        mock.findViewById(R.id.flag_button).performClick();
        // Flagging is written to the database at once, with the row also marked for upload.
        assertEquals(1, number(mock, "SELECT COUNT(*) FROM questions WHERE is_flagged=1 AND flagged_need_upload=1"));
        // Pausing hides the pager, and tapping the paused notice shows it again.
        mock.findViewById(R.id.pause_timer_button).performClick();
        assertEquals(View.GONE, pager.getVisibility());
        mock.findViewById(R.id.test_paused_textview).performClick();
        assertEquals(View.VISIBLE, pager.getVisibility());

        for (int i = 0; i < 12; i++) {
            answerRight(pager);
        }
        // Index 11 is zero-based, so after the twelfth answer the pager stays on the last page.
        assertEquals(11, pager.getCurrentItem());
        mock.findViewById(R.id.review_button).performClick();
        idle();
        // With every question answered, the review sheet reports none left, and its flagged entry
        // narrows the pager to the one flagged question, shown as "1 of 1".
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(Shots.texts(sheet.getWindow().getDecorView()).contains("0 questions unanswered"));
        sheet.findViewById(R.id.review_flagged_textview).performClick();
        idle();
        assertTrue(texts(mock).contains("1 of 1"));
        // Next on the only flagged question asks whether to finish; confirming opens
        // ResultsActivity and finishes the test.
        mock.findViewById(R.id.next_question_button).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        ResultsActivity results = follow(mock, ResultsActivity.class).get();
        List<String> shown = texts(results);
        assertTrue(shown.toString(), shown.contains("Band 1\nPassed") && shown.contains("You have answered 12 of 12 questions correctly"));
        assertTrue(mock.isFinishing());
        // Each of the 12 right answers is saved twice: as a streak of one on its question, and as
        // a log row joined to that question by accepted_id.
        assertEquals(12, number(mock, "SELECT COUNT(*) FROM questions WHERE last_correct_attempts=1"));
        assertEquals(12, number(mock, "SELECT COUNT(*) FROM questions_logs_v2 l JOIN questions q"
                + " ON q.accepted_id=l.accepted_id WHERE answered_correctly=1"));

        // A second test, left through Back and Exit, is saved as not completed and is not listed.
        controller.pause().resume();
        // Starts a second test from the refreshed start screen.
        main.findViewById(R.id.start_textview).performClick();
        MockTestActivity exited = follow(main, MockTestActivity.class).get();
        answerRight((ViewPager) exited.findViewById(R.id.questions_viewpager));
        // Back asks for confirmation, and the positive button leaves the test and finishes the
        // activity.
        exited.onBackPressed();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(exited.isFinishing());
        assertEquals(1, number(main, "SELECT COUNT(*) FROM test_logs WHERE is_mock=0"));

        // After the resume the list holds one row, and its third text is the first test's score,
        // 12 of 12.
        controller.pause().resume();
        idle();
        RecyclerView list = main.findViewById(R.id.mock_test_results_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("100%", Shots.texts(list.getChildAt(0)).get(2));
        // Saves a picture of the screen under this name through Shots.
        Shots.save(main, "mock-start-after-two-tests");
    }

    @Test
    public void timeUpAfterRecreationEndsTheTestOnce() {
        open(R.id.mock_test_nav_item);
        main.findViewById(R.id.start_textview).performClick();
        ActivityController<MockTestActivity> mock = follow(main, MockTestActivity.class);
        // Ten simulated minutes pass before the activity is recreated, then 81 more; the count of
        // shown dialogs covers both the old and the new instance, so it must be exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        mock.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(81, TimeUnit.MINUTES);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(Shots.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Time elapsed"));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming writes one mock log with result 0 and a duration above 5300, then starts
        // ResultsActivity.
        assertEquals(1, number(main, "SELECT COUNT(*) FROM test_logs WHERE is_mock=1 AND duration>5300 AND result=0"));
        assertEquals(ResultsActivity.class.getName(),
                shadowOf(mock.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Seeds streaks directly in the database and checks the shares and total shown on the trainer
     * start screen.
     */
    @Test
    public void trainerStartScreenCountsUnlockedStreaksAndOpensTheCurve() {
        // Two of twelve unlocked questions right once, one right twice; a locked one does not count.
        db(RuntimeEnvironment.getApplication()).execSQL(
                "UPDATE questions SET last_correct_attempts=CASE WHEN _id=3 THEN 2 ELSE 1 END WHERE _id IN (1,2,3,9)");
        open(R.id.personal_trainer_nav_item);
        List<String> texts = texts(main);
        // Of twelve unlocked questions, two have one right answer, giving 2 / 12 = 16.7%, and one
        // has two, giving 1 / 12 = 8.3%.
        assertTrue(texts.toString(), texts.contains("16.7%") && texts.contains("8.3%"));
        // The total must match the view's text exactly, including its space and line breaks.
        assertTrue(texts.toString(), texts.contains("in total \n12\nquestions"));
        // As on the mock screen, only the intents are checked for the curve menu item and for
        // Start.
        shadowOf(main).clickMenuItem(R.id.learning_curve_menu_item);
        assertEquals(LearningCurveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.start_textview).performClick();
        assertEquals(PersonalTrainerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.full_version_textview).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof UnlockFullVersionFragment);
    }

    @Test
    public void trainerSessionPutsReviewFirstAndSavesStreaksAndLogs() {
        // Gives TS002 a streak of -2; the session is expected to open on that question, and the
        // first page's text shows it.
        db(RuntimeEnvironment.getApplication()).execSQL(
                "UPDATE questions SET last_correct_attempts=-2 WHERE accepted_id='TS002'");
        open(R.id.personal_trainer_nav_item);
        main.findViewById(R.id.start_textview).performClick();
        PersonalTrainerActivity trainer = follow(main, PersonalTrainerActivity.class).get();
        ViewPager pager = trainer.findViewById(R.id.questions_viewpager);
        List<String> texts = Shots.texts(page(pager));
        assertTrue(texts.toString(), texts.contains("What shape are most warning signs?"));
        assertTrue(texts(trainer).contains("Traffic signs and car control"));

        // One right answer lifts the streak straight from -2 to 1; the button reads NEXT on the
        // answered page and SKIP on the unanswered page after it.
        answerRight(pager);
        assertEquals(1, number(trainer, "SELECT last_correct_attempts FROM questions WHERE accepted_id='TS002'"));
        assertEquals("NEXT", ((TextView) trainer.findViewById(R.id.next_question_button)).getText().toString());
        trainer.findViewById(R.id.flag_button).performClick();
        assertEquals(1, number(trainer, "SELECT is_flagged FROM questions WHERE accepted_id='TS002'"));
        trainer.findViewById(R.id.next_question_button).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("SKIP", ((TextView) trainer.findViewById(R.id.next_question_button)).getText().toString());

        // Ending early through the results button and confirming saves one trainer log with result
        // 100, for the single right answer, and a log row for TS002.
        trainer.findViewById(R.id.results_button).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ResultsActivity.class.getName(), shadowOf(trainer).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, number(trainer, "SELECT COUNT(*) FROM test_logs WHERE is_mock=0 AND result=100"));
        assertEquals(1, number(trainer, "SELECT COUNT(*) FROM questions_logs_v2 WHERE accepted_id='TS002' AND answered_correctly=1"));
    }

    @Test
    public void trainerWithNoUnlockedQuestionsOpens() {
        // Locking every category leaves no question; pressing the flag button on the empty pager
        // must not throw, and the adapter reports no pages.
        db(RuntimeEnvironment.getApplication()).execSQL("UPDATE primary_categories SET is_locked=1");
        open(R.id.personal_trainer_nav_item);
        main.findViewById(R.id.start_textview).performClick();
        PersonalTrainerActivity trainer = follow(main, PersonalTrainerActivity.class).get();
        trainer.findViewById(R.id.flag_button).performClick();
        assertEquals(0, ((ViewPager) trainer.findViewById(R.id.questions_viewpager)).getAdapter().getCount());
    }

    @Test
    public void learningCurveForecastsFromAppleDatesAndTakesANewGoal() throws Exception {
        // Over ten days one more question is answered right twice each day.
        SQLiteDatabase db = db(RuntimeEnvironment.getApplication());
        // Timestamps come from AppHelper's own clock, stepping by 86400 seconds, one day;
        // questions 1 to 10 each get two right answers an hour apart, one question a day, starting
        // ten days back.
        long day = AppHelper.getCurrentAppleTimestamp() - 10 * 86400;
        for (int i = 1; i <= 10; i++, day += 86400) {
            String id = (String) DatabaseUtils.stringForQuery(db, "SELECT accepted_id FROM questions WHERE _id=" + i, null);
            db.execSQL("INSERT INTO questions_logs_v2 (accepted_id, answered_correctly, date) VALUES (?, 1, ?), (?, 1, ?)",
                    new Object[]{id, day, id, day + 3600});
        }
        open(R.id.personal_trainer_nav_item);
        shadowOf(main).clickMenuItem(R.id.learning_curve_menu_item);
        LearningCurveActivity curve = follow(main, LearningCurveActivity.class).get();
        String forecast = ((TextView) curve.findViewById(R.id.finish_date_actual_date_textview)).getText().toString();
        // The forecast is parsed in English with this pattern, so a text in another format, or a
        // date outside the coming 365 days, fails the test.
        long when = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).parse(forecast).getTime();
        assertTrue(forecast, when > System.currentTimeMillis() && when < System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
        Shots.save(curve, "learning-curve");

        // Choosing One time in the goal dialog stores 1 under personal_target in app_settings, and
        // the screen shows the new label.
        curve.findViewById(R.id.personal_goal_textview).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.one_time_radiobutton).performClick();
        idle();
        assertEquals(1, curve.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("personal_target", 0));
        assertTrue(texts(curve).contains("One time"));
    }

    @Test
    public void learningCurveDropsTheForecastWhenTheNewGoalShowsFallingProgress() {
        // Ten days ago every question was answered right; now all again but the first, which is wrong.
        SQLiteDatabase db = db(RuntimeEnvironment.getApplication());
        // Adds one log row for each question whose primary_topic_index is at least 0, with
        // answered_correctly taken from _id>?; binding 0 makes every row right, and binding 1
        // makes only _id 1 wrong.
        String all = "INSERT INTO questions_logs_v2 (accepted_id, answered_correctly, date)"
                + " SELECT accepted_id, _id>?, ? FROM questions WHERE primary_topic_index>=0";
        long now = AppHelper.getCurrentAppleTimestamp();
        // The earlier round, ten days back, is all right; the round dated now has the first
        // question wrong.
        db.execSQL(all, new Object[]{0, now - 10 * 86400});
        db.execSQL(all, new Object[]{1, now});
        open(R.id.personal_trainer_nav_item);
        shadowOf(main).clickMenuItem(R.id.learning_curve_menu_item);
        LearningCurveActivity curve = follow(main, LearningCurveActivity.class).get();
        TextView forecast = curve.findViewById(R.id.finish_date_actual_date_textview);
        // Before the goal changes, a date of the form "Mmm dd, yyyy" is shown.
        assertTrue(forecast.getText().toString(), forecast.getText().toString().matches("\\w{3} \\d{2}, \\d{4}"));

        // With a goal of one the progress falls from 100 % to 95 %, so no date is forecast.
        curve.findViewById(R.id.personal_goal_textview).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.one_time_radiobutton).performClick();
        idle();
        assertEquals("Forecast: not enough answers yet", forecast.getText().toString());
    }

    @Test
    public void learningCurveOpensAfterTheFirstSessionWithItsOnePoint() {
        open(R.id.personal_trainer_nav_item);
        main.findViewById(R.id.start_textview).performClick();
        PersonalTrainerActivity trainer = follow(main, PersonalTrainerActivity.class).get();
        ViewPager pager = trainer.findViewById(R.id.questions_viewpager);
        // The session gets one right answer, then one wrong one, before the results are confirmed.
        answerRight(pager);
        trainer.findViewById(R.id.next_question_button).performClick();
        idle();
        // A wrong answer: the right ones are listed first, so the last choice is wrong.
        ViewGroup answers = page(pager).findViewById(R.id.answers_container);
        answers.getChildAt(answers.getChildCount() - 1).performClick();
        idle();
        trainer.findViewById(R.id.results_button).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Following ResultsActivity takes its intent off the queue; the start screen is then
        // resumed, and the menu opens a curve built from the new logs.
        follow(trainer, ResultsActivity.class);
        controller.pause().resume();

        // Every answer of the session has one date, so the curve has a single point.
        shadowOf(main).clickMenuItem(R.id.learning_curve_menu_item);
        LearningCurveActivity curve = follow(main, LearningCurveActivity.class).get();
        assertTrue(texts(curve).contains("Forecast: not enough answers yet"));
        // With one right answer among 22 questions and a goal of two, the share is 1 / (22 × 2) ≈
        // 2.3%, which the marker shows as "2%".
        View graph = curve.findViewById(R.id.learning_curve_graph);
        final List<String> drawn = new ArrayList<>();
        // This Canvas subclass records only the text passed to drawText(String, float, float,
        // Paint); drawing onto a bitmap the size of the graph runs its onDraw without a display.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // The marker's label, drawn last: one right answer of the 22 questions with a goal of two.
        assertEquals(drawn.toString(), "2%", drawn.get(drawn.size() - 1));
    }

    @Test
    public void learningCurveInflatesInTheNightTheme() {
        // Night mode is set before MainActivity is built, so the learning curve inflates under the
        // night configuration; the cast below fails if the root's background is not a
        // ColorDrawable.
        AppHelper.setNightModeOn(RuntimeEnvironment.getApplication(), true);
        open(R.id.personal_trainer_nav_item);
        shadowOf(main).clickMenuItem(R.id.learning_curve_menu_item);
        LearningCurveActivity curve = follow(main, LearningCurveActivity.class).get();
        View root = ((ViewGroup) curve.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF121212, ((ColorDrawable) root.getBackground()).getColor());
    }
}
