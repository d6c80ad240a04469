/*
 * Starts MainActivity under Robolectric and checks that it first shows Practice with the sample
 * topic rows. It then selects each drawer item in turn through the menu's performIdentifierAction
 * and checks which fragment fills main_container and that its view was built. Two items are
 * checked by their effect instead: Highway Code shows a dialog, and Account starts
 * AccountStatusActivity.
 */
package com.lanrizo.theorytest;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.lanrizo.hptlibrary.menu.VideoListFragment;
import com.lanrizo.theorytest.case_studies.CaseStudiesFragment;
import com.lanrizo.theorytest.mocktest.MockTestFragment;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerFragment;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.OtherPlatformsFragment;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;
import com.lanrizo.theorytest.startscreen.settings.AccountStatusActivity;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Build-and-start: the app opens on the Practice screen and its drawer reaches every screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idles after setup so that fragments and lists posted during startup are in place before
        // their texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensOnPracticeWithTheSampleTopics() {
        MainActivity activity = start();
        List<String> texts = Shots.texts(activity.getWindow().getDecorView());
        // Each check prints every visible text on failure, so a missing row shows what the screen
        // held instead.
        assertTrue(texts.toString(), texts.contains("Practice"));
        assertTrue(texts.toString(), texts.contains("Road procedure (6)"));
        assertTrue(texts.toString(), texts.contains("Instructional techniques (6)"));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        MainActivity activity = start();
        Menu menu = activity.getNavigationView().getMenu();
        // Practice comes last, so the loop also shows that returning to the first screen works
        // after all the others.
        Object[][] screens = {
                {R.id.personal_trainer_nav_item, PersonalTrainerFragment.class},
                {R.id.mock_test_nav_item, MockTestFragment.class},
                {R.id.case_studies_nav_item, CaseStudiesFragment.class},
                {R.id.hazard_perception_nav_item, VideoListFragment.class},
                {R.id.unlock_nav_item, UnlockFullVersionFragment.class},
                {R.id.settings_nav_item, OverallSettingsFragment.class},
                {R.id.other_platforms_nav_item, OtherPlatformsFragment.class},
                {R.id.practice_nav_item, PracticeFragment.class},
        };
        for (Object[] screen : screens) {
            // Flags 0 makes the menu run its item's action just as a selection in the drawer
            // would; the idle then lets the fragment change commit.
            menu.performIdentifierAction((Integer) screen[0], 0);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
            // isInstance also accepts subclasses; the message names the fragment found and the
            // class expected.
            assertTrue(shown + " for " + screen[1], ((Class<?>) screen[1]).isInstance(shown));
            // A non-null view means the fragment was fully created, not merely added.
            assertNotNull(shown.getView());
        }

        menu.performIdentifierAction(R.id.highway_code_nav_item, 0);
        // No idle is needed here, because the assertion expects the dialog to be showing as soon
        // as the item action returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        menu.performIdentifierAction(R.id.account_nav_item, 0);
        // Account starts an activity instead of swapping a fragment, so the started intent is
        // checked.
        assertEquals(AccountStatusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
