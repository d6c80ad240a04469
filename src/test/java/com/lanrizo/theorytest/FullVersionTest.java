/*
 * Drives the unlock screen, its rewards, the promotion dialog and the reminder notification of
 * MainActivity under Robolectric. Results are checked through the "app_settings" preferences and
 * the unlocked-topic count read from TheoryDatabase. Tests that buy first register a billing
 * service so MainActivity's bind reaches an in-process InAppBillingService. The static
 * InAppBillingService.paid flag is set to make a purchase go through and is cleared after each
 * test. Each user action is followed by idling the main looper, so posted fragment changes and
 * dialogs exist before they are asserted.
 */
package com.lanrizo.theorytest;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Full version: buying through the billing stand-in, rewards, promotions and the reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullVersionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the app stores its reward and reminder flags in; the tests read them back,
     * and in places write them, to set up a case.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

    /**
     * paid is static and outlives a test in the same JVM; clearing it here keeps one test's
     * purchase from unlocking topics in the next.
     */
    @After
    public void unpaid() {
        InAppBillingService.paid = false;
    }

    /** Puts the billing stand-in where the store's service would be found and bound. */
    private void registerStandIn() throws Exception {
        ComponentName play = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        // Declaring the component in the store's package with the BIND action filter lets an
        // intent for that action, aimed at that package, resolve to it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // Any bindService for this component receives the binder from a fresh InAppBillingService,
        // so the activity's billing calls run in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(play, new InAppBillingService().onBind(null));
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, so work the app posted has happened
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        // Each call builds a new MainActivity over the same app data; a null intent is a plain
        // launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private MainActivity openUnlockFromDrawer() {
        MainActivity activity = start(null);
        // Goes to the Full version screen through the drawer menu item's action, without laying
        // out or tapping a view.
        activity.getNavigationView().getMenu().performIdentifierAction(R.id.unlock_nav_item, 0);
        idle();
        return activity;
    }

    private int unlockedTopics() {
        // A new TheoryDatabase each call, so the count is what the app has written so far; the
        // tests expect 2 for the free state and 4 once everything is unlocked.
        return new TheoryDatabase(app, true).unlockedCategoryCount();
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment filling the main container tells which screen is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Throws if no dialog was ever created, fails if the latest one is closed, then reads its
        // platform message view.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void fullVersionScreenShowsThePriceAndStaysLockedWhenThePurchaseIsNotMade() throws Exception {
        registerStandIn();
        MainActivity activity = openUnlockFromDrawer();
        Shots.save(activity, "full-version");
        assertTrue(Shots.texts(activity.getWindow().getDecorView()).contains("£4.99"));

        // paid is still false, so the purchase does not complete: an error dialog appears, topics
        // stay at 2 and the unlock screen stays in front.
        activity.findViewById(R.id.unlock_app_linearlayout).performClick();
        idle();
        assertEquals(app.getString(R.string.google_play_error), latestDialogMessage());
        assertEquals(2, unlockedTopics());
        assertTrue(shown(activity) instanceof UnlockFullVersionFragment);
    }

    @Test
    public void buyingFromALockedTopicUnlocksAllTopicsOnceTheStoreSaysPaid() throws Exception {
        registerStandIn();
        MainActivity activity = start(null);
        RecyclerView topics = activity.findViewById(R.id.groups_recyclerview);
        // Taps the row whose texts contain the locked topic's name; a locked topic leads to the
        // unlock screen instead of practice.
        for (int i = 0; i < topics.getChildCount(); i++) {
            if (Shots.texts(topics.getChildAt(i)).toString().contains("Instructional techniques")) {
                topics.getChildAt(i).performClick();
            }
        }
        idle();
        assertTrue(shown(activity) instanceof UnlockFullVersionFragment);

        // From here the billing service reports the purchase, so the same tap unlocks all 4
        // topics, records the owned item "adi" and returns to practice.
        InAppBillingService.paid = true;
        activity.findViewById(R.id.unlock_app_linearlayout).performClick();
        idle();
        assertEquals(4, unlockedTopics());
        assertTrue(shown(activity) instanceof PracticeFragment);
        assertTrue(new TheoryDatabase(app, true).ownedItemExists("adi"));

        // With everything unlocked, the Full version screen hands back to the topics.
        activity.getNavigationView().getMenu().performIdentifierAction(R.id.unlock_nav_item, 0);
        idle();
        assertTrue(shown(activity) instanceof PracticeFragment);
    }

    @Test
    public void withoutAStoreBuyAsksToInstallGooglePlay() {
        // No billing service is registered in this test, so nothing answers the bind and buying
        // asks for the store app to be installed.
        MainActivity activity = openUnlockFromDrawer();
        activity.findViewById(R.id.unlock_app_linearlayout).performClick();
        assertEquals(app.getString(R.string.install_google_play_app), latestDialogMessage());
    }

    @Test
    public void likeRewardUnlocksOneTopicOnceAndShowsItsTick() {
        MainActivity activity = openUnlockFromDrawer();
        // Tapped twice on purpose: the reward counts once, so 2 free topics become 3, not 4.
        activity.findViewById(R.id.like_us_on_facebook_linearlayout).performClick();
        activity.findViewById(R.id.like_us_on_facebook_linearlayout).performClick();
        assertTrue(prefs.getBoolean("like_us_on_facebook_done", false));
        assertEquals(3, unlockedTopics());

        // A new activity reads the saved flag: the tick is visible and the row is disabled, so the
        // reward cannot be claimed again.
        activity = openUnlockFromDrawer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.like_us_on_facebook_done).getVisibility());
        assertFalse(activity.findViewById(R.id.like_us_on_facebook_linearlayout).isEnabled());
    }

    @Test
    public void aReplacedDatabaseGetsTheEarnedRewardsBack() {
        // The first launch creates theory_database.db.
        start(null);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("theory_database.db").getPath(), null, 0);
        // Setting the stored version to 7 makes the next launch treat the file as an older
        // database and replace it.
        old.setVersion(7);
        old.close();
        // Two earned rewards are recorded; commit writes at once, so the next launch is sure to
        // read them.
        prefs.edit().putBoolean("rate_done", true).putBoolean("subscribe_done", true).commit();

        start(null);
        // 2 free topics plus one per restored reward gives 4, and the user is told the database
        // was updated.
        assertEquals(4, unlockedTopics());
        assertEquals(app.getString(R.string.database_updated), latestDialogMessage());
    }

    @Test
    public void promotionsAreDueAfterATestLaunchAndTheirShareRewards() throws Exception {
        registerStandIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The first launch shows no promotion.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("promote_app"));

        // Clearing this flag makes promotions due; pausing and resuming the same activity then
        // shows the promote_app dialog.
        prefs.edit().putBoolean("promote_dialogs_shown", false).apply();
        controller.pause().resume();
        idle();
        DialogFragment promo = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("promote_app");
        View view = promo.getView();
        Shots.save(promo.getDialog().getWindow().getDecorView(), "promote-app");
        assertTrue(Shots.texts(view).toString(), Shots.texts(view).contains("£6.99"));
        ViewPager pager = view.findViewById(R.id.promote_current_app_viewpager);
        // The pager has 5 pages; the share button is on the page at index 3.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        idle();
        pager.findViewById(R.id.share_now_textview).performClick();
        // With no app able to share, the user gets the not-supported message.
        assertEquals(app.getString(R.string.facebook_link_sharing_not_supported), latestDialogMessage());

        ComponentName facebook = new ComponentName("com.facebook.katana", "ShareActivity");
        // An activity in the sharing app's package that accepts ACTION_SEND of text/plain lets the
        // share intent resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        pager.findViewById(R.id.share_now_textview).performClick();
        // Sharing starts that package's activity, sets the reward flag and unlocks a third topic.
        assertEquals("com.facebook.katana", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(prefs.getBoolean("sharing_on_facebook_done", false));
        assertEquals(3, unlockedTopics());
    }

    @Test
    public void reminderNotificationAsksDidYouPassAndRatingEndsIt() {
        // Launching schedules the reminder alarm; firing it posts notification 11.
        start(null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertNotNull(notification);

        // Relaunching with the intent inside the notification's PendingIntent opens the
        // did_you_pass dialog.
        MainActivity activity = start(shadowOf(notification.contentIntent).getSavedIntent());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("did_you_pass");
        // Answering yes and then rating turns the reminder off and earns the rate reward, one more
        // topic.
        dialog.getView().findViewById(R.id.yes_i_passed_textview).performClick();
        dialog.getView().findViewById(R.id.rate_now_textview).performClick();
        assertTrue(prefs.getBoolean("dont_show_one_week_no_use_notification", false));
        assertTrue(prefs.getBoolean("rate_done", false));
        assertEquals(3, unlockedTopics());

        // With this alarm cancelled and the flag set, a new launch schedules no alarm again.
        alarms.cancel(alarm.operation);
        start(null);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
