/*
 * Drives the practice flow end to end under Robolectric, against the app's real database and the
 * app_settings preferences. Each test starts MainActivity, taps topic rows and follows each
 * started intent into test options, the question pager, results, review or settings. It then
 * checks the on-screen texts and what the screens wrote back to the database or preferences. The
 * helpers chain in a fixed order: start(), then options(), startTest(), answer() and results().
 * Each helper idles the main looper, so posted work has run before the next step. The PdfPages
 * shadows capture the print adapter and page texts in static state, which reset() clears before
 * every test.
 */
package com.lanrizo.theorytest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.PracticeSettingsActivity;
import com.lanrizo.theorytest.practice.TestOptionsActivity;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.QuestionsReviewActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.lanrizo.theorytest.questions.ReviewAdapter;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Practice: topics, test options, the practice test, results, review, PDF, settings, feedback row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PdfPages.class, PdfPages.Printer.class})
public class PracticeTest {

    // The Robolectric application; every TheoryDatabase opened by the helpers and every preference
    // read uses it.
    private final Context context = RuntimeEnvironment.getApplication();
    // The same preferences file the screens write their choices to, so tests seed it before a
    // launch and read it back after clicks.
    private final SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

    // Runs before each test, because PdfPages keeps its captured texts and adapter in static
    // fields that would otherwise carry over from the previous test.
    @Before
    public void reset() {
        PdfPages.texts.clear();
        PdfPages.Printer.adapter = null;
    }

    // idleFor moves the paused main looper's clock forward and runs every message due within that
    // time. For example, idle(1000) lets a message delayed by up to one second fire.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Opens a new TheoryDatabase on each call with the same second argument as query(). Changes
    // are therefore in place before an activity started afterwards reads them.
    private void sql(String statement) {
        new TheoryDatabase(context, true).getWritableDatabase().execSQL(statement);
    }

    // Collects column 0 of every row and joins the values with commas. For example, rows -1 and 1
    // give "-1,1", and no rows give an empty string. The cursor is closed by try-with-resources.
    private String query(String sql, String... args) {
        try (Cursor c = new TheoryDatabase(context, true).getWritableDatabase().rawQuery(sql, args)) {
            List<String> values = new ArrayList<>();
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
            return String.join(",", values);
        }
    }

    // setup() runs create, start and resume, and visible() attaches the window so clicks and
    // layout behave as on a device. The 2000 ms idle lets delayed work posted during start-up run.
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle(2000);
        return main;
    }

    // getChildAt indexes laid-out children, so position is a screen index. It equals the adapter
    // position only while the list is scrolled to the top.
    private static View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.groups_recyclerview)).getChildAt(position);
    }

    // getNextStartedActivity consumes the intent, so each started activity can be followed only
    // once. If nothing was started, intent is null and the next line throws.
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The target activity is built from the exact intent that was started, so its extras reach
        // it unchanged.
        T next = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle(0);
        return next;
    }

    // Idles first so a dialog shown from a posted message exists before the latest one is fetched.
    private static Dialog dialog() {
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static String texts(Activity activity) {
        return Shots.texts(activity.getWindow().getDecorView()).toString();
    }

    private static boolean dialogShows(String text) {
        return Shots.texts(dialog().getWindow().getDecorView()).contains(text);
    }

    // The cast fails if the latest dialog is not an AlertDialog; the idle lets the click's posted
    // consequences run.
    private static void confirm() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Selects the rows and opens the test options with Next. */
    private static TestOptionsActivity options(MainActivity main, int... rows) {
        // Each tap toggles a row's selection, with an idle between taps so the list updates before
        // the next click.
        for (int position : rows) {
            row(main, position).performClick();
            idle(0);
        }
        main.findViewById(R.id.next_framelayout).performClick();
        return follow(main, TestOptionsActivity.class);
    }

    private static QuestionsActivity startTest(TestOptionsActivity options) {
        options.findViewById(R.id.start_framelayout).performClick();
        return follow(options, QuestionsActivity.class);
    }

    /** The page on screen. */
    private static View page(QuestionsActivity test) {
        // Several page fragments can be attached at once; the one on screen is the one whose
        // user-visible hint is set.
        for (Fragment fragment : test.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page");
    }

    private static String questionText(View page) {
        return ((TextView) page.findViewById(R.id.question_content_textview)).getText().toString();
    }

    /** Picks the correct answers (or a wrong one first, if not right), then extra wrong ones; returns the last pick. */
    private View answer(QuestionsActivity test, boolean right, int extraPicks) {
        View page = page(test);
        // Correct answers for the question on screen are looked up by its text, concatenated with
        // '|' and split back into a list.
        List<String> correct = Arrays.asList(query("SELECT group_concat(answer, '|') FROM answers JOIN questions "
                + "USING (accepted_id) WHERE question=? AND is_correct=1", questionText(page)).split("\\|"));
        ViewGroup answers = page.findViewById(R.id.answers_container);
        List<View> rights = new ArrayList<>();
        List<View> wrongs = new ArrayList<>();
        // Only children at even indices are read as answer views; the views between them are
        // skipped.
        for (int i = 0; i < answers.getChildCount(); i += 2) {
            View answer = answers.getChildAt(i);
            String text = ((TextView) answer.findViewById(R.id.answer_textview)).getText().toString();
            (correct.contains(text) ? rights : wrongs).add(answer);
        }
        List<View> picks = new ArrayList<>();
        // Worked example with two correct answers and right=false: picks first gets one wrong
        // view, then rights.subList(0, 2 - 1) adds one correct view. The number of picks therefore
        // still equals the number of correct answers.
        if (!right) {
            picks.add(wrongs.remove(0));
        }
        picks.addAll(rights.subList(0, rights.size() - picks.size()));
        // Because the first wrong view was already removed, the extra picks start from the next
        // wrong answer.
        picks.addAll(wrongs.subList(0, extraPicks));
        for (View pick : picks) {
            pick.performClick();
            idle(0);
        }
        // The last pick is returned so a test can tap it again to deselect it.
        return picks.get(picks.size() - 1);
    }

    /** Road procedure from the test options: the first question right, the second wrong. */
    private QuestionsActivity practise() {
        // Row 1 is Road procedure, with six questions. One right and one wrong answer later gives
        // a 50% result. The final idle lets delayed work after the second answer run.
        QuestionsActivity test = startTest(options(start(), 1));
        answer(test, true, 0);
        test.findViewById(R.id.next_question_button).performClick();
        answer(test, false, 0);
        idle(1000);
        return test;
    }

    // The results button asks for confirmation first; only after the positive button does
    // ResultsActivity start.
    private static ResultsActivity results(QuestionsActivity test) {
        test.findViewById(R.id.results_button).performClick();
        confirm();
        return follow(test, ResultsActivity.class);
    }

    @Test
    public void topicListShowsProgressAndOpensOptionsWithTopicIndices() throws Exception {
        sql("UPDATE primary_categories SET _id=_id+10"); // category ids unlike the topic indices
        // Worked numbers: all six questions of topic index 1 become correct, which shows as 100%.
        // One of Road procedure's six becomes correct, and 1/6 rounds to 17%.
        sql("UPDATE questions SET last_correct_attempts=1 WHERE primary_topic_index=1 OR accepted_id='RP001'");
        sql("UPDATE questions SET is_flagged=1 WHERE accepted_id='RP002'");
        MainActivity main = start();
        Shots.save(main, "practice-topics");
        // The last two topics show no percentage, unlike the first two.
        assertEquals("[Flagged questions, 1, Road procedure (6), 17%, Traffic signs and car control (6), 100%, "
                + "The law and the driving test (4), Instructional techniques (6)]",
                Shots.texts(main.findViewById(R.id.groups_recyclerview)).toString());
        assertNotNull(row(main, 2).findViewById(R.id.expanding_circle));

        // Flagged is row 0 and sends -1. Row 2 sends its topic index 1 rather than its shifted
        // category id of 11.
        TestOptionsActivity options = options(main, 0, 2);
        assertArrayEquals(new long[]{-1, 1}, options.getIntent().getLongArrayExtra("selected_group_headers"));

        // Row 3 is a topic that leads to UnlockFullVersionFragment instead of being selected.
        row(main, 3).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof UnlockFullVersionFragment);
    }

    @Test
    public void nextWithNothingSelectedOffersQuickTestOfUnlockedTopics() {
        MainActivity main = start();
        main.findViewById(R.id.next_framelayout).performClick();
        confirm();
        // peek leaves the intent queued, so follow() can still consume it.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertArrayEquals(new long[]{0, 1, -1}, intent.getLongArrayExtra("selected_group_headers"));
        assertEquals(20, intent.getIntExtra("limit_value", 0));
        QuestionsActivity test = follow(main, QuestionsActivity.class);
        assertTrue(texts(test), texts(test).contains("1 of 12"));
    }

    @Test
    public void testOptionsWriteChoicesWarnAndRestartWithAll() {
        // Road procedure has only six questions, fewer than the default count, so the warning
        // shows.
        TestOptionsActivity options = options(start(), 1);
        TextView warning = options.findViewById(R.id.number_of_questions_explanation_textview);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Only 6 questions match, so the test will have fewer questions.", warning.getText().toString());

        // Choosing All hides the warning. With Wrong chosen on fresh data, the All label then
        // reads 0.
        options.findViewById(R.id.all_textview).performClick();
        assertEquals(View.GONE, warning.getVisibility());
        options.findViewById(R.id.wrong_questions_textview).performClick();
        options.findViewById(R.id.show_correct_answer_instantly_switch).performClick();
        idle(0);
        assertEquals("All (0)", ((TextView) options.findViewById(R.id.all_textview)).getText().toString());
        // The All choice is stored as -1, and the other two choices are stored as the string and
        // boolean checked below.
        assertEquals(-1, prefs.getInt("number_of_questions", 0));
        assertEquals("Wrong", prefs.getString("types_of_questions_included", null));
        assertFalse(prefs.getBoolean("show_results_instantly", true));

        shadowOf(options).clickMenuItem(R.id.info_item);
        assertTrue(dialogShows(options.getString(R.string.test_options_help_string)));

        // Starting here asks for confirmation. Confirming launches the test with type 0 and limit
        // -1, and finishes the options screen.
        options.findViewById(R.id.start_framelayout).performClick();
        confirm();
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("type_of_questions", -1));
        assertEquals(-1, intent.getIntExtra("limit_value", 0));
        assertTrue(options.isFinishing());
    }

    @Test
    public void instantTestMarksAnswersFlagsAndSavesLogs() throws Exception {
        // With instant results on by default, the second question was answered wrong. Its
        // explanation is therefore shown and its answer views are disabled.
        QuestionsActivity test = practise();
        View page = page(test);
        Shots.save(test, "practice-question");
        assertEquals(View.VISIBLE, page.findViewById(R.id.dvsa_explanation_cardview).getVisibility());
        assertFalse(((ViewGroup) page.findViewById(R.id.answers_container)).getChildAt(0).isEnabled());
        test.findViewById(R.id.flag_button).performClick();
        // The flag must set all three columns; the AND expression yields "1" only if each holds.
        assertEquals("1", query("SELECT is_flagged AND flagged_need_upload AND flagged_time>0 FROM questions "
                + "WHERE question=?", questionText(page)));

        results(test);
        // One right answer out of two gives result 50. Each logged answer is -1 for wrong and 1
        // for right, and the same values land in last_correct_attempts.
        assertEquals("1", query("SELECT result=50 FROM test_logs"));
        assertEquals("-1,1", query("SELECT answered_correctly FROM questions_logs_v2 ORDER BY 1"));
        assertEquals("-1,1", query("SELECT last_correct_attempts FROM questions WHERE last_correct_attempts<>0 ORDER BY 1"));
    }

    @Test
    public void deferredTestSpeaksExplainsAdvancesAndSavesOnExit() {
        // Turns on deferred marking and voice-over, and makes en-GB available so the shadow
        // TextToSpeech accepts that language.
        prefs.edit().putBoolean("show_results_instantly", false).putBoolean("voice_over_enabled", true).apply();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        QuestionsActivity test = startTest(options(start(), 2));
        String question = questionText(page(test));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith(question + "\nChoose "));

        // In deferred mode, a right answer advances after a delay, so the idle of 1000 ms moves
        // the counter to 2 of 6.
        test.findViewById(R.id.question_mark_button).performClick();
        assertTrue(dialogShows("DVSA explanation"));
        answer(test, true, 0);
        idle(1000);
        assertTrue(texts(test), texts(test).contains("2 of 6"));

        // Exiting after confirmation finishes the test and still saves the one answered question's
        // log.
        test.findViewById(R.id.exit_button).performClick();
        confirm();
        assertTrue(test.isFinishing());
        assertEquals("1", query("SELECT answered_correctly FROM questions_logs_v2 JOIN questions USING (accepted_id) "
                + "WHERE question=?", question));
    }

    @Test
    public void explanationStillOpensAfterTheTestIsRecreated() {
        prefs.edit().putBoolean("show_results_instantly", false).apply();
        TestOptionsActivity options = options(start(), 2);
        options.findViewById(R.id.start_framelayout).performClick();
        // The controller is kept so the activity can be recreated in place.
        ActivityController<QuestionsActivity> test = Robolectric.buildActivity(QuestionsActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().visible();
        test.recreate(); // as on a rotation: the pages come back from the saved state
        idle(0);
        test.get().findViewById(R.id.question_mark_button).performClick();
        assertTrue(dialogShows("DVSA explanation"));
    }

    @Test
    public void tooManyPicksAskToDeselectAndKeepTheAnswer() {
        prefs.edit().putBoolean("show_results_instantly", false).apply();
        // With only RP003 flagged, row 0 yields a single question that expects two answers.
        sql("UPDATE questions SET is_flagged=1 WHERE accepted_id='RP003'");
        QuestionsActivity test = startTest(options(start(), 0));
        // Both correct answers plus one wrong answer trigger the dialog. Tapping the wrong one
        // again deselects it, so the answer still counts as 1 of 1 correct.
        View extra = answer(test, true, 1);
        assertTrue(dialogShows("Select 2 answers"));
        dialog().dismiss();
        extra.performClick();
        assertTrue(texts(results(test)).contains("You have answered 1 of 1 questions correctly"));
    }

    @Test
    public void deselectBeforeTheAutoSubmitStaysOnTheQuestion() {
        prefs.edit().putBoolean("show_results_instantly", false).apply();
        QuestionsActivity test = startTest(options(start(), 2));
        // Tapping the last correct pick again deselects it before the delayed submit, so after the
        // 1000 ms idle the counter still reads 1 of 6.
        answer(test, true, 0).performClick();
        idle(1000);
        assertTrue(texts(test), texts(test).contains("1 of 6"));
    }

    @Test
    public void resultsShowChartAndFilterTheList() throws Exception {
        ResultsActivity results = results(practise());
        Shots.save(results, "practice-results");
        assertTrue(texts(results), texts(results).contains("50%, You have answered 1 of 2 questions correctly"));
        ReviewAdapter adapter = (ReviewAdapter) ((RecyclerView) results.findViewById(R.id.filtered_questions_recyclerview)).getAdapter();
        int[] filters = {R.id.correct_radiobutton, R.id.wrong_radiobutton, R.id.flagged_radiobutton, R.id.first_time_radiobutton};
        // Expected question counts for Correct, Wrong, Flagged and First time. Both questions were
        // attempted for the first time, so that filter shows 2.
        int[] counts = {1, 1, 0, 2};
        for (int i = 0; i < filters.length; i++) {
            results.findViewById(filters[i]).performClick();
            assertEquals(counts[i], questionCount(adapter));
        }
        // The cross clears the filter, restoring both questions and hiding itself.
        results.findViewById(R.id.cross_imageview).performClick();
        assertEquals(2, questionCount(adapter));
        assertEquals(View.GONE, results.findViewById(R.id.cross_imageview).getVisibility());
    }

    // getDisplayItems mixes Question objects with other items, so only Question instances are
    // counted.
    private static int questionCount(ReviewAdapter adapter) {
        int count = 0;
        for (Object item : adapter.getDisplayItems()) {
            count += item instanceof Question ? 1 : 0;
        }
        return count;
    }

    @Test
    public void mockResultsShowBandsOfUnlockedTopicsOnly() {
        // Ids 1 and 5 get marks 1 and -1, while the other maps passed to createMockTestIntent are
        // empty.
        HashMap<Long, Integer> marks = new HashMap<>();
        marks.put(1L, 1);
        marks.put(5L, -1);
        Intent intent = ResultsActivity.createMockTestIntent(context, "_id IN (1,5)", "_id", marks,
                new HashMap<Long, List<Long>>(), new HashMap<Long, Integer>(), true, false, "Results", "Review");
        String texts = texts(Robolectric.buildActivity(ResultsActivity.class, intent).setup().get());
        assertTrue(texts, texts.contains("Band 1\nPassed, Band 2\nFailed, Band 3\nN/A, Band 4\nN/A"));
    }

    @Test
    public void reviewShowsMarksFlagsAndStopsAtTheLastQuestion() {
        ResultsActivity results = results(practise());
        ((RecyclerView) results.findViewById(R.id.filtered_questions_recyclerview)).getChildAt(1).performClick();
        QuestionsReviewActivity review = follow(results, QuestionsReviewActivity.class);
        assertTrue(texts(review), texts(review).contains("1 of 2, CORRECT"));
        assertNotNull(((ViewGroup) review.findViewById(R.id.answers_container)).getChildAt(0).findViewById(R.id.answer_textview));
        review.findViewById(R.id.question_mark_button).performClick();
        review.findViewById(R.id.next_question_button).performClick();
        idle(0);
        assertTrue(texts(review), texts(review).contains("2 of 2"));
        review.findViewById(R.id.flag_button).performClick();
        // No question was flagged during practise(), so exactly one flagged row proves the
        // review's flag button wrote it.
        assertEquals("1", query("SELECT count(*) FROM questions WHERE is_flagged=1"));
        review.findViewById(R.id.next_question_button).performClick();
        // Next on the last question stays put and shows a toast instead.
        assertEquals("No more questions", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfButtonPrintsHeaderChartAndEachQuestion() throws Exception {
        // The PDF button's print job is caught by the PdfPages printer shadow, which keeps the
        // adapter it was given.
        results(practise()).findViewById(R.id.pdf_button).performClick();
        PrintDocumentAdapter adapter = PdfPages.Printer.adapter;
        // A4 at 300 dpi with no margins is passed to onLayout, whose callback reports the page
        // count.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // A synchronized list, because the adapter's callbacks can arrive from its background
        // task.
        final List<Object> reported = Collections.synchronizedList(new ArrayList<>());
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                reported.add(info.getPageCount());
            }
        }, null);
        waitFor(reported, 1);
        File file = new File("target/screens/practice-results.pdf.txt");
        file.getParentFile().mkdirs();
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                reported.add(Arrays.asList(pages));
            }
        });
        waitFor(reported, 2);
        // Two pages were laid out, and the write callback reported the single range 0 - 1.
        assertEquals("[2, [PageRange[0 - 1]]]", reported.toString());
        List<String> pages = Files.readAllLines(file.toPath());
        assertTrue(pages.get(0), pages.get(0).matches("Driving Theory Test Practice Test .* 50% You have answered 1 of 2 .*"));
        assertTrue(pages.get(1), pages.get(1).matches("Question 1 \\(Correct\\) .* Question 2 \\(Wrong\\) .*"));
    }

    /** Lets the print adapter's background task report. */
    private static void waitFor(List<Object> reported, int size) throws InterruptedException {
        // Up to 1000 rounds of 10 ms looper time plus 10 ms real sleep, so about ten seconds at
        // most. If the size is never reached, it returns quietly and the assertions then fail.
        for (int i = 0; i < 1000 && reported.size() < size; i++) {
            idle(10);
            Thread.sleep(10);
        }
    }

    @Test
    public void noQuestionsResultLeadsToPracticeSettingsThatWriteTheirChoices() {
        // With every category locked, the quick test has no questions. QuestionsActivity finishes
        // at once with result code 108.
        sql("UPDATE primary_categories SET is_locked=1");
        MainActivity main = start();
        main.findViewById(R.id.next_framelayout).performClick();
        confirm();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        QuestionsActivity test = follow(main, QuestionsActivity.class);
        assertEquals(108, shadowOf(test).getResultCode());
        assertTrue(test.isFinishing());
        // Handing that result back to MainActivity shows a dialog, whose confirmation opens
        // PracticeSettingsActivity.
        shadowOf(main).receiveResult(intent, 108, null);
        confirm();

        PracticeSettingsActivity settings = follow(main, PracticeSettingsActivity.class);
        // Turns off instant results, picks 30 questions, turns off the algorithm and picks
        // Unattempted, in that order.
        for (int id : new int[]{R.id.show_results_instantly_switch, R.id.thirty_radiobutton,
                R.id.use_intelligent_algorithm_switch, R.id.unattempted_radiobutton}) {
            settings.findViewById(id).performClick();
        }
        idle(0);
        assertFalse(prefs.getBoolean("show_results_instantly", true));
        assertEquals(30, prefs.getInt("number_of_questions", 0));
        assertFalse(prefs.getBoolean("use_intelligent_algorithm", true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.no_intelligent_algorithm_linearlayout).getVisibility());
        assertEquals("Unattempted", prefs.getString("types_of_questions_included", null));
        // The ignore row is hidden while Unattempted is chosen and shown again once Include all is
        // picked.
        assertEquals(View.GONE, settings.findViewById(R.id.ignore_questions_textview).getVisibility());

        settings.findViewById(R.id.include_all_radiobutton).performClick();
        settings.findViewById(R.id.ignore_questions_textview).performClick();
        dialog().findViewById(R.id.four_times_or_more_radiobutton).performClick();
        idle(0);
        assertEquals(4, prefs.getInt("ignore_questions_answered_correctly", 0));
        assertEquals("4 times or more in a row", ((TextView) settings.findViewById(R.id.ignore_questions_textview)).getText().toString());
    }

    @Test
    public void feedbackRowAfterFiveLaunchesOpensStoreOrFeedback() {
        // Four create-destroy cycles plus the start() below make five launches, and one
        // QuestionsActivity is opened with topic 0.
        for (int i = 0; i < 4; i++) {
            Robolectric.buildActivity(MainActivity.class).setup().destroy();
        }
        Robolectric.buildActivity(QuestionsActivity.class, QuestionsActivity.newIntent(context, new long[]{0}, 0, 20, false)).setup();
        // five launches and a test opened, but two topics are locked
        assertNull(row(start(), 0).findViewById(R.id.confirm_textview));

        // Once every topic is unlocked, row 0 becomes the feedback request.
        sql("UPDATE primary_categories SET is_locked=0");
        MainActivity main = start();
        View request = row(main, 0);
        // Registering a handler for the store intent lets the app find an activity for it.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "Store";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // The first confirm switches the row to the rating question. The second starts the store
        // intent and records the request as answered.
        request.findViewById(R.id.confirm_textview).performClick();
        assertEquals(main.getString(R.string.asking_to_rate_on_google_play_question),
                ((TextView) request.findViewById(R.id.question_textview)).getText().toString());
        request.findViewById(R.id.confirm_textview).performClick();
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(prefs.getBoolean("request_was_answered", false));

        // The flag is cleared and the app relaunched so the request row appears again, this time
        // for the negative path.
        prefs.edit().putBoolean("request_was_answered", false).apply();
        main = start();
        request = row(main, 0);
        request.findViewById(R.id.negate_textview).performClick();
        request.findViewById(R.id.confirm_textview).performClick();
        idle(0);
        android.support.v4.app.DialogFragment feedback = (android.support.v4.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("feedback_dialog_fragment");
        assertTrue(prefs.getBoolean("request_was_answered", false));

        // Send mails the feedback with the app's version.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@helpdesk.example", null)), storeApp);
        ((AlertDialog) feedback.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The started intent wraps the mail intent in EXTRA_INTENT, which carries the feedback
        // text.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
    }
}
