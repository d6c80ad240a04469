/*
 * Plays the app's tutorial under Robolectric by reading each TutorialOverlay's title and tapping
 * through it, following every activity it starts from the practice list via test options, the test
 * itself, results and review. Time moves with the main looper's idleFor, and frames() also draws
 * the window every 50 ms, because drawing is what advances the drawer. Further tests check that
 * Back, Skip and the second part, selected through the tutorial_mode preference, leave screens
 * usable, and that a test run during the tutorial is saved like any other.
 */
package com.lanrizo.theorytest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.mocktest.MockTestFragment;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.practice.TestOptionsActivity;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.QuestionsReviewActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial: part 1 walks a practice test, part 2 tours the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

    private static void idle(long millis) {
        // Moves the looper clock forward by millis and runs each delayed task that falls due;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the screen while time passes, as a device does; drawing moves the drawer. */
    private static void frames(Activity activity, int millis) {
        // Draws into an offscreen 320 by 470 canvas; only the drawing calls matter, not the
        // pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // One draw and a 50 ms step per pass, so 2000 ms means 40 passes.
        for (int i = 0; i < millis; i += 50) {
            activity.getWindow().getDecorView().draw(canvas);
            idle(50);
        }
    }

    /** The overlay on screen, or null. */
    private static TutorialOverlay overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is added as the last child of the content frame, so only that child is
        // checked; for an empty frame, getChildAt(-1) returns null and so does this method.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof TutorialOverlay ? (TutorialOverlay) last : null;
    }

    /** Checks the overlay's text, then taps it at the centre of the target (or anywhere). */
    private static void tap(Activity activity, String text, View target) {
        touch(activity, text, target);
        frames(activity, 2000);
    }

    /** The tap alone, without the time that passes after it. */
    private static void touch(Activity activity, String text, View target) {
        // Requires an overlay on screen; without one this throws before any tap is sent.
        TutorialOverlay overlay = overlay(activity);
        String shown = ((TextView) overlay.findViewById(R.id.fscv_title)).getText().toString();
        assertTrue(shown, shown.contains(text));
        // With a null target the point stays at 0,0, where the overlay takes the tap as a tap
        // anywhere.
        int[] at = new int[2];
        if (target != null) {
            // Top-left corner plus half the size: a 100 by 40 view at 20,300 is tapped at 70,320.
            target.getLocationOnScreen(at);
            at[0] += target.getWidth() / 2;
            at[1] += target.getHeight() / 2;
        }
        // Both events share a single time, so they form one instant tap.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The events go to the overlay rather than the window, so the overlay's own touch
            // handling decides what reaches the view beneath.
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
        }
    }

    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Pops the next started intent and requires that it names cls, then builds that activity
        // as visible and waits 2 s for the tutorial step it posts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle(2000);
        return next;
    }

    /** Settings → Tutorial. */
    private static ActivityController<MainActivity> startTutorial() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        // A one-second wait lets startup finish before Settings is opened; the frames after the
        // tutorial row give the first overlay time to appear.
        idle(1000);
        main.getNavigationView().getMenu().performIdentifierAction(R.id.settings_nav_item, 0);
        idle(0);
        main.findViewById(R.id.tutorial_linearlayout).performClick();
        frames(main, 1000);
        return controller;
    }

    private static void skip(Activity activity) {
        overlay(activity).findViewById(R.id.fscv_skip_button).performClick();
        // After Skip and 2 s of frames, no overlay may remain on screen.
        frames(activity, 2000);
        assertNull(overlay(activity));
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void partOneWalksAPracticeTestAndItsResults() throws Exception {
        ActivityController<MainActivity> controller = startTutorial();
        MainActivity main = controller.get();
        TheoryDatabase db = new TheoryDatabase(main, true);
        // The count is taken before the tutorial starts, so the final check does not depend on
        // logs the database already held.
        long logs = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "test_logs");

        tap(main, "Welcome!", null);
        tap(main, "In Practice mode", null);
        RecyclerView topics = main.findViewById(R.id.groups_recyclerview);
        Shots.save(main, "tutorial_topic");
        // The tutorial points at the list's second child row, so that row's centre is tapped.
        tap(main, "Tap this topic", topics.getChildAt(1));
        tap(main, "Now tap the Next button", main.findViewById(R.id.next_framelayout));

        TestOptionsActivity options = follow(main, TestOptionsActivity.class);
        tap(options, "Test Options let you", null);
        tap(options, "tap the Start button", options.findViewById(R.id.start_framelayout));

        QuestionsActivity test = follow(options, QuestionsActivity.class);
        tap(test, "We'll answer this question together", null);
        // The pager's first fragment holds the question that the tutorial answers.
        QuestionFragment page = (QuestionFragment) test.getSupportFragmentManager().getFragments().get(0);
        tap(test, "Tap this answer", page.getCorrectAnswerView());
        tap(test, "Tap this button to flag", test.findViewById(R.id.flag_button));
        tap(test, "DVSA explanation", null);
        tap(test, "Tap the Next button", test.findViewById(R.id.next_question_button));
        tap(test, "Let's jump to test results", null);

        ResultsActivity results = follow(test, ResultsActivity.class);
        tap(results, "only attempted questions are scored", null);
        RecyclerView rows = results.findViewById(R.id.filtered_questions_recyclerview);
        tap(results, "Tap the question to review it", rows.getChildAt(1));
        // peek leaves the intent queued for follow(), and the copy kept here is used to return the
        // review's result below.
        Intent reviewIntent = shadowOf(results).peekNextStartedActivity();
        QuestionsReviewActivity review = follow(results, QuestionsReviewActivity.class);
        tap(review, "review your answers", null);
        // Review finishes itself on the last tap, so its RESULT_OK is delivered to results by
        // hand, as the system would on return.
        assertTrue(review.isFinishing());
        shadowOf(results).receiveResult(reviewIntent, Activity.RESULT_OK, null);
        idle(1000);
        tap(results, "These filters", null);
        tap(results, "Let's exit the Test Results", results.findViewById(R.id.exit_button));
        assertTrue(results.isFinishing());
        // The tutorial's test was saved as any other, with the answered question flagged.
        assertEquals(logs + 1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "test_logs"));
        assertEquals(1, db.countFlaggedQuestions());

        // Back on the Practice screen the menu tour starts.
        controller.pause().stop().restart().start().resume();
        idle(1000);
        tap(main, "Questions you flag", null);
    }

    @Test
    public void backRightAfterTheTopicTapLeavesQuietly() {
        ActivityController<MainActivity> controller = startTutorial();
        MainActivity main = controller.get();
        tap(main, "Welcome!", null);
        tap(main, "In Practice mode", null);
        RecyclerView topics = main.findViewById(R.id.groups_recyclerview);
        // touch instead of tap, so no time passes between the topic tap and Back.
        touch(main, "Tap this topic", topics.getChildAt(1));
        main.onBackPressed();
        // Destroying the activity and then running 2 s of queued tasks must not fail on the
        // tutorial steps still pending.
        controller.pause().stop().destroy();
        idle(2000);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void partTwoToursTheMenuAndDrawer() throws Exception {
        // tutorial_mode is set to the second part before the activity is built, so it starts
        // directly at the menu tour.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("tutorial_mode", "practice_tutorial_second_part").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle(1000);
        // While the tour runs, drawer rows do not navigate.
        Menu drawer = main.getNavigationView().getMenu();
        drawer.performIdentifierAction(R.id.mock_test_nav_item, 0);
        idle(0);
        // The practice screen is still shown after selecting Mock Test, because drawer rows are
        // blocked during the tour.
        assertTrue(shown(main) instanceof PracticeFragment);

        tap(main, "Questions you flag", null);
        tap(main, "The diagram reaches 100%", null);
        tap(main, "Search lets you find", null);
        Toolbar toolbar = main.getToolbar();
        View navButton = null;
        // The toolbar's navigation button is its ImageButton child; if there are several, the last
        // one found is kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                navButton = toolbar.getChildAt(i);
            }
        }
        tap(main, "Tap this button to open a menu", navButton);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        tap(main, "Personal Trainer is almost identical", null);
        tap(main, "Mock Test mimicks", null);
        tap(main, "Highway Code is bundled", null);
        tap(main, "Full Version has to offer", null);
        // After the last step no overlay remains, and drawer rows navigate again.
        assertNull(overlay(main));

        drawer.performIdentifierAction(R.id.mock_test_nav_item, 0);
        idle(0);
        assertTrue(shown(main) instanceof MockTestFragment);
    }

    @Test
    public void skipEndsTheTutorialAndFreesTheScreen() {
        MainActivity main = startTutorial().get();
        skip(main);
        // The overlay queued behind the first is dropped, and the drawer rows navigate again.
        main.getNavigationView().getMenu().performIdentifierAction(R.id.mock_test_nav_item, 0);
        idle(0);
        assertTrue(shown(main) instanceof MockTestFragment);

        // In the test, Skip also takes away the view that holds back taps.
        QuestionsActivity test = Robolectric.buildActivity(QuestionsActivity.class,
                QuestionsActivity.newIntent(main, new long[]{1}, 0, 20, true)).setup().visible().get();
        frames(test, 2000);
        skip(test);
        // Skip must hide the view that blocks taps while the tutorial runs.
        assertEquals(View.GONE, test.findViewById(R.id.prevent_unnecessary_clicking_while_tutorial).getVisibility());
        // and Exit then asks, as in any practice test.
        test.findViewById(R.id.exit_button).performClick();
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Exit shows the confirmation dialog and leaves the test running, as in any practice test.
        assertFalse(test.isFinishing());
    }

    @Test
    public void skipOnTestOptionsLeavesANormalTestThatExitSaves() {
        MainActivity main = startTutorial().get();
        TheoryDatabase db = new TheoryDatabase(main, true);
        long logs = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "test_logs");
        tap(main, "Welcome!", null);
        tap(main, "In Practice mode", null);
        RecyclerView topics = main.findViewById(R.id.groups_recyclerview);
        tap(main, "Tap this topic", topics.getChildAt(1));
        tap(main, "Now tap the Next button", main.findViewById(R.id.next_framelayout));
        TestOptionsActivity options = follow(main, TestOptionsActivity.class);
        // Skipping on Test Options means the test started next runs without an overlay.
        skip(options);
        options.findViewById(R.id.start_framelayout).performClick();

        QuestionsActivity test = follow(options, QuestionsActivity.class);
        assertNull(overlay(test));
        // Two rounds of picking the visible page's correct answer, waiting, then moving to the
        // next question.
        for (int i = 0; i < 2; i++) {
            for (Fragment page : test.getSupportFragmentManager().getFragments()) {
                // Of the retained pager fragments, only the page currently shown has a true
                // user-visible hint, so the answer is picked there.
                if (page.getUserVisibleHint()) {
                    ((QuestionFragment) page).getCorrectAnswerView().performClick();
                }
            }
            idle(1000);
            test.findViewById(R.id.next_question_button).performClick();
            idle(1000);
        }
        test.findViewById(R.id.exit_button).performClick();
        // Exit asks first; confirming it finishes the test and saves exactly one more test log.
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(test.isFinishing());
        assertEquals(logs + 1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "test_logs"));
        // Each topic has one question of two answers, which a single pick leaves unanswered.
        assertTrue(DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "questions_logs_v2") > 0);
    }
}
