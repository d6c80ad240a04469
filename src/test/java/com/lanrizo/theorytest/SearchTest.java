/*
 * Exercises search from the Practice screen's toolbar under Robolectric. openSearch() launches
 * MainActivity and taps the search item. type() then submits a query and checks that
 * SearchResultsFragment now fills the main container. The tests inspect the result list, the
 * ReviseSearchResultsActivity pager that a tapped result starts, and voice-over in that pager.
 * Every step idles the main looper so fragment transactions and UI updates have landed before
 * assertions. The activity field is set by openSearch(), which must run before searchItem() or
 * type().
 */
package com.lanrizo.theorytest;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.search.ReviseSearchResultsActivity;
import com.lanrizo.theorytest.startscreen.search.SearchResultsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search: the toolbar's search item on the Practice screen, the result list and the review pager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * Null until openSearch() sets it; searchItem() and type() read it.
     */
    private MainActivity activity;

    /**
     * Runs every task due now without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read from the toolbar on each call rather than cached, since the menu can be rebuilt.
     */
    private MenuItem searchItem() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    /** Types the query into the toolbar's search field and returns the result list. */
    private RecyclerView type(String query) {
        ((SearchView) searchItem().getActionView()).setQuery(query, true);
        // Passing true submits the query, which swaps in the results fragment that the next line
        // checks.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchResultsFragment);
        return (RecyclerView) activity.findViewById(R.id.search_results_recyclerview);
    }

    /** Opens the app on Practice and taps the search item. */
    private void openSearch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        // Clicking the item's view expands the search field.
        activity.findViewById(R.id.action_search).performClick();
        idle();
    }

    @Test
    public void queryListsMatchesWithTopicAndHighlight() throws Exception {
        openSearch();
        RecyclerView list = type("traffic");
        // "traffic" matches two questions, and a topic name appears among the row texts.
        assertEquals(2, list.getAdapter().getItemCount());
        // The menu is rebuilt when the results show; the search stays open with the query.
        assertEquals("traffic", ((SearchView) searchItem().getActionView()).getQuery().toString());
        List<String> texts = Shots.texts(list);
        assertTrue(texts.toString(), texts.contains("Road procedure"));
        TextView answers = (TextView) list.getChildAt(0).findViewById(R.id.answers_content_textview);
        Spanned spanned = (Spanned) answers.getText();
        // Exactly one span is highlighted, and it covers the match together with the space before
        // it.
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(" traffic", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        Shots.save(activity, "search-results");
    }

    @Test
    public void searchSkipsLockedTopicsAndMidWordHitsAndClosesToPractice() {
        openSearch();
        // "driving" is also in two questions of locked topics.
        RecyclerView list = type("driving");
        assertEquals(1, list.getAdapter().getItemCount());
        // "raffic" only matches inside a word, so it finds nothing and leaves no child rows.
        list = type("raffic");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildCount());

        // Collapsing the search item brings PracticeFragment back into the main container.
        searchItem().collapseActionView();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PracticeFragment);
    }

    @Test
    public void tappedResultOpensThePagerThere() {
        openSearch();
        RecyclerView list = type("traffic");
        // Child 1 is the second result, so the pager opens at "2 of 2", its last page.
        list.getChildAt(1).performClick();
        ActivityController<ReviseSearchResultsActivity> controller = Robolectric.buildActivity(
                ReviseSearchResultsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ReviseSearchResultsActivity revise = controller.get();
        TextView number = (TextView) revise.findViewById(R.id.question_number_textview);
        assertEquals("2 of 2", number.getText().toString());

        revise.findViewById(R.id.next_question_button).performClick();
        assertEquals("No more questions", ShadowToast.getTextOfLatestToast());

        revise.findViewById(R.id.flag_button).performClick();
        // A new TheoryDatabase reads RP002 back to confirm the flag was written.
        TheoryDatabase database = new TheoryDatabase(revise, true);
        assertTrue(database.listQuestions("accepted_id='RP002'", null, null, null).get(0).isFlagged());

        revise.findViewById(R.id.question_mark_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Shots.texts(dialog.getWindow().getDecorView()).contains("DVSA explanation"));
        dialog.dismiss();

        // Going back one page and idling updates the counter and shows the first result's
        // question.
        revise.findViewById(R.id.previous_question_button).performClick();
        idle();
        assertEquals("1 of 2", number.getText().toString());
        assertTrue(Shots.texts(revise.getWindow().getDecorView()).contains("When may you pass another vehicle on its left on a dual carriageway?"));

        // Pausing the activity records time spent in the app to the preferences.
        controller.pause();
        assertTrue(revise.getSharedPreferences("app_settings", Context.MODE_PRIVATE).contains("overall_time_in_app"));
    }

    @Test
    public void voiceOverReadsTheQuestionAndItsAnswerCount() {
        // commit() writes the voice-over setting synchronously, before the activity launched below
        // reads it.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("voice_over_enabled", true).commit();
        openSearch();
        type("traffic").getChildAt(0).performClick();
        Robolectric.buildActivity(ReviseSearchResultsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The device's engine reports that it is ready.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine reports ready only when its init listener is called by hand, and
        // speaking waits for that.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        String spoken = tts.getLastSpokenText();
        // The spoken text is the question, then the number of answers to choose, then the first
        // answer.
        assertTrue(spoken, spoken.startsWith("When may you pass another vehicle on its left on a dual carriageway?\nChoose 1 answer.\nAnswer 1."));
    }
}
