/*
 * Drives the start screen under Robolectric through Settings and the screens it opens: rows and
 * links, statistics and flag resets, privacy and voice-over, account sign-in and sign-out,
 * invitations, and sync between two app copies. Most tests call start() to build MainActivity,
 * open() to pick a drawer item, and click() to tap a row and pop the intent it started. The checks
 * read that intent, the app_settings preferences, the local TheoryDatabase, or the user's settings
 * document in FirebaseFirestore. Every step runs the main looper to idle so that posted work has
 * finished before anything is checked. Sign-in, Firestore data and the help-screen counter are
 * static, so the reset method clears them around each test.
 */
package com.lanrizo.theorytest;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.firebase.ui.auth.LocalSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.SettingsSyncManager;
import com.lanrizo.theorytest.startscreen.search.ReviseSearchResultsActivity;
import com.lanrizo.theorytest.startscreen.settings.AccountStatusActivity;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;
import com.lanrizo.theorytest.startscreen.settings.PrivacyPolicySettingsActivity;
import com.lanrizo.theorytest.startscreen.settings.PrivacyPolicyTextActivity;
import com.lanrizo.theorytest.startscreen.settings.UserIdActivity;
import com.lanrizo.theorytest.startscreen.settings.VoiceOverSettingsActivity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, privacy, voice-over, other platforms, account and cloud sync, from the start screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * A fixed signed-in user that tests install with FirebaseAuth.updateCurrentUser; its uid picks
     * the settings document that the sync writes and the assertions read.
     */
    private static final FirebaseUser USER = new FirebaseUser("u1", "Ann Driver", "ann@example.com", true);

    /**
     * Set by each start(); open(), click() and prefs(main) all act on it, so a second start() in
     * one test moves them to the new activity.
     */
    private MainActivity main;

    /**
     * Runs both before and after each test because the auth user, Firestore contents and
     * SupportActivity.timesShown are static, and would otherwise carry a sign-in, documents or a
     * count from one test into the next.
     */
    @Before
    @After
    public void resetStandIns() {
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().clearPersistence();
        SupportActivity.timesShown = 0;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock; delayed tasks
        // keep waiting, which is why the drawer check uses idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // the fragment and sync work posted during startup finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = controller.get();
        idle();
        return controller;
    }

    private View open(int navItem) {
        // Calls the activity's drawer selection handler directly instead of tapping the menu, then
        // idles so the fragment transaction commits; without the idle, main_container would still
        // hold the previous fragment.
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(navItem));
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    private Intent click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
        // getNextStartedActivity removes the intent from the shadow's queue, so each click is
        // checked only against what it started itself; it returns null when the click started
        // nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // Explicit intents are identified by the class of their activity, while implicit ones such
        // as store and web links have no component, so their data URI is compared instead.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getData().toString();
    }

    private static <T extends android.app.Activity> T follow(Class<T> cls, Intent intent) {
        // Builds the next screen from the very intent the previous one fired, as the system would
        // launch it, then idles for its startup work.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static AlertDialog latestDialog() {
        // Returns the most recently created dialog, whether or not it is still showing; the cast
        // assumes it is the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        // button is one of the AlertDialog BUTTON_ constants; getButton returns null for a button
        // the dialog lacks, which would throw here.
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** The user's settings document in the Firestore stand-in. */
    private static DocumentReference settings(String uid) {
        // The path is users/{uid}/apps/ttUK; the TestLogs collection checked in the account test
        // hangs under this same document.
        return FirebaseFirestore.getInstance().collection("users").document(uid).collection("apps").document("ttUK");
    }

    private static TheoryDatabase db(Context context) {
        // The context decides which database file opens, so passing main or an OtherDevice picks
        // the copy of the app being inspected.
        return new TheoryDatabase(context, true);
    }

    private static SharedPreferences prefs(Context context) {
        // The preference file that holds the flags, times and voice choices checked below; on
        // OtherDevice the same name is redirected to other_app_settings.
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** A store, browser and mail app on the device, so the app's links have somewhere to go. */
    private static void installLinkHandlers(Context context) {
        // Registers one activity that accepts VIEW and SENDTO for the market, http, https and
        // mailto schemes, so the implicit intents fired by link rows resolve to something on the
        // device.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName handler = new ComponentName("com.example.handler", "Handler");
        pm.addActivityIfNotPresent(handler);
        // Each action gets its own filter carrying all four schemes, so the handler also matches
        // combinations the app never sends; the tests only need each link to resolve.
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SENDTO}) {
            IntentFilter filter = new IntentFilter(action);
            for (String scheme : new String[]{"market", "http", "https", "mailto"}) {
                filter.addDataScheme(scheme);
            }
            pm.addIntentFilterForActivity(handler, filter);
        }
    }

    @Test
    public void settingsRowsOpenTheirScreensAndPages() throws Exception {
        start();
        installLinkHandlers(main);
        View settings = open(R.id.settings_nav_item);
        // Writes target/screens/Settings.png and Settings.txt for inspection; no assertion depends
        // on the files.
        Shots.save(main, "Settings");
        List<String> texts = Shots.texts(settings);
        // OFF is the voice-over state before it is switched on; the voice-over test later expects
        // ON. On failure the message prints every collected text.
        assertTrue(texts.toString(), texts.contains("OFF") && texts.contains("Rate on Google Play"));

        // Because each click pops its own intent, the order of these row checks does not matter.
        assertEquals(AccountStatusActivity.class.getName(), target(click(settings, R.id.account_layout)));
        assertEquals(VoiceOverSettingsActivity.class.getName(), target(click(settings, R.id.voice_over_layout)));
        assertEquals(PrivacyPolicySettingsActivity.class.getName(), target(click(settings, R.id.privacy_center_linearlayout)));
        // The rate row must point at this package's own store page through the market scheme.
        assertEquals("market://details?id=" + main.getPackageName(), target(click(settings, R.id.rate_linearlayout)));
        assertTrue(target(click(settings, R.id.view_our_other_apps_linearlayout)).startsWith("market://search?q=pub:"));
        assertTrue(target(click(settings, R.id.like_us_on_facebook_linearlayout)).startsWith("https://www.facebook.com/"));
        assertTrue(target(click(settings, R.id.instagram_linearlayout)).startsWith("http://instagram.com/"));
        // Liking from Settings is not a reward: no topic unlocks.
        assertFalse(prefs(main).getBoolean("like_us_on_facebook_done", false));

        // The help row is checked through SupportActivity.timesShown, which the reset method
        // zeroes, and through the five custom fields left in ZendeskConfig.
        click(settings, R.id.help_center_linearlayout);
        assertEquals(1, SupportActivity.timesShown);
        assertEquals(5, ZendeskConfig.INSTANCE.customFields.size());

        // The tutorial row swaps the container to a PracticeFragment whose arguments carry
        // tutorial_mode true, rather than starting an activity.
        click(settings, R.id.tutorial_linearlayout);
        PracticeFragment practice = (PracticeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(practice.getArguments().getBoolean("tutorial_mode"));
    }

    @Test
    public void resetStatisticsAndClearFlagsSignedOutAndSignedIn() {
        start();
        TheoryDatabase db = db(main);
        // One test log dated just before now plus one flag, so that each of the two resets has
        // something to clear.
        db.insertTestLog(AppHelper.getCurrentAppleTimestamp() - 60, 100, true, 0.5, 0, true);
        db.setFlagNow(1, true, true);
        View settings = open(R.id.settings_nav_item);

        // Signed out, the reset empties the local test dates and stamps
        // statistics_last_reset_time, but writes nothing to the settings document, which still
        // reads as having no data.
        click(settings, R.id.reset_statistics_textview);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.listTestDates().isEmpty());
        long resetTime = prefs(main).getLong("statistics_last_reset_time", 0);
        assertTrue(resetTime > 0);
        assertNull(settings(USER.getUid()).get().getResult().getData());

        // Signing in between the two resets shows that the flag reset is pushed: adi.lastFlagReset
        // in the document must equal the local flags_last_reset_time.
        FirebaseAuth.getInstance().updateCurrentUser(USER);
        click(settings, R.id.clear_all_flags_textview);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db.countFlaggedQuestions());
        Map<?, ?> adi = (Map<?, ?>) settings(USER.getUid()).get().getResult().getData().get("adi");
        // The -1 default keeps a missing preference from matching a stored value by chance; the
        // Number cast accepts whichever numeric type the document returns.
        assertEquals(prefs(main).getLong("flags_last_reset_time", -1), ((Number) adi.get("lastFlagReset")).longValue());
    }

    @Test
    public void privacySwitchWritesNewValueAndSettingsAskForRestart() {
        ActivityController<MainActivity> controller = start();
        View settings = open(R.id.settings_nav_item);
        PrivacyPolicySettingsActivity privacy = follow(PrivacyPolicySettingsActivity.class,
                click(settings, R.id.privacy_center_linearlayout));
        // Switching analytics off writes only the _new_value key at once; the _current_value key
        // is checked after the start screen resumes.
        privacy.findViewById(R.id.analytics_switch).performClick();
        assertFalse(prefs(main).getBoolean("analytics_enabled_new_value", true));

        privacy.findViewById(R.id.privacy_policy_layout).performClick();
        // The policy row on the privacy screen starts the text activity, whose WebView must load
        // the bundled asset page.
        PrivacyPolicyTextActivity text = follow(PrivacyPolicyTextActivity.class, shadowOf(privacy).getNextStartedActivity());
        WebView webView = text.findViewById(R.id.privacy_policy_webview);
        assertEquals("file:///android_asset/privacy.html", shadowOf(webView).getLastLoadedUrl());

        // Pausing and resuming the start screen brings up the restart dialog; by then
        // analytics_enabled_current_value must read false as well.
        controller.pause().resume();
        idle();
        assertTrue(latestDialog().isShowing());
        assertFalse(prefs(main).getBoolean("analytics_enabled_current_value", true));
        // The neutral button closes the dialog without any other check.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void voiceOverSettingsAreUsedByTheTestScreens() {
        // Only en-GB and en-IN are reported as available to the speech shadow, so both accents can
        // be offered and chosen.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IN"));
        ActivityController<MainActivity> controller = start();
        View settings = open(R.id.settings_nav_item);
        VoiceOverSettingsActivity voiceOver = follow(VoiceOverSettingsActivity.class, click(settings, R.id.voice_over_layout));

        voiceOver.findViewById(R.id.voice_over_switch).performClick();
        // Turning voice-over on first asks the engine to check its voice data with a result
        // request; the test answers with CHECK_VOICE_DATA_PASS as an engine would.
        Intent check = shadowOf(voiceOver).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(voiceOver).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        // Once the engine's init reports success, the default accent GB is stored.
        engineReady();
        assertEquals("GB", prefs(main).getString("chosen_accent", ""));

        voiceOver.findViewById(R.id.english_accent_linearlayout).performClick();
        idle();
        // The accent row opens a dialog of radio buttons, and picking India stores IN.
        latestDialog().findViewById(R.id.india_radiobutton).performClick();
        idle();
        SeekBar rate = voiceOver.findViewById(R.id.speech_rate_seekbar);
        // The seek bar listener is called directly with fromUser true; progress 3 must be stored
        // as a speech rate of 1.5.
        shadowOf(rate).getOnSeekBarChangeListener().onProgressChanged(rate, 3, true);
        assertEquals("IN", prefs(main).getString("chosen_accent", ""));
        assertEquals(1.5f, prefs(main).getFloat("chosen_speech_rate", 0), 0);

        controller.pause().resume();
        // After the start screen resumes, the settings page shows voice-over as ON.
        assertTrue(Shots.texts(settings).contains("ON"));

        // A revise search for question 1 builds its own TextToSpeech, so the checks read the
        // latest instance, which must use en-IN and speak that question's text.
        follow(ReviseSearchResultsActivity.class, ReviseSearchResultsActivity.createIntent(main, "questions._id=1", null, 0));
        engineReady();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(new Locale("en", "IN"), tts.getCurrentLanguage());
        assertTrue(tts.getLastSpokenText(), tts.getLastSpokenText().contains("When may you pass"));
    }

    /** The device's speech engine finishes starting. */
    private static void engineReady() {
        // Fires the OnInitListener of the most recently created TextToSpeech with SUCCESS; call it
        // only after the screen that builds the engine, or it reaches an older instance.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    @Test
    public void otherPlatformsRowsEmailTheStoreLinks() {
        start();
        installLinkHandlers(main);
        View page = open(R.id.other_platforms_nav_item);
        int[] rows = {R.id.theory_test_app_linearlayout, R.id.theory_test_and_hpt_app_linearlayout,
                R.id.highway_code_app_linearlayout, R.id.hpt_app_linearlayout};
        // Each id ends in a quote so that contains() matches the whole id before the closing href
        // quote; for example, theorytest.adi followed by a quote does not match the
        // theorytest.adiwithhpt link.
        String[] packages = {"theorytest.adi\"", "theorytest.adiwithhpt\"", "highwaycode\"", "hazardperceptiontest\""};
        for (int i = 0; i < rows.length; i++) {
            // The started intent wraps the mail intent in EXTRA_INTENT, and that inner intent must
            // use the mailto scheme.
            Intent mail = click(page, rows[i]).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto", mail.getData().getScheme());
            // EXTRA_TEXT is a Spanned, and Html.toHtml turns its links back into href attributes,
            // so the store URLs can be searched as plain text.
            String body = android.text.Html.toHtml((android.text.Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
            assertTrue(body, body.contains("play.google.com/store/apps/details?id=com.lanrizo." + packages[i])
                    && body.contains("amazon.co.uk/gp/product/"));
        }
    }

    @Test
    public void accountSignsInShowsTheUserAndSignOutRemovesProgress() throws Exception {
        ActivityController<MainActivity> mainController = start();
        ActivityController<AccountStatusActivity> controller = Robolectric.buildActivity(AccountStatusActivity.class,
                click(open(R.id.settings_nav_item), R.id.account_layout)).setup();
        AccountStatusActivity account = controller.get();
        // Signed out, the sign-in row is shown; on failure the message lists every visible text.
        assertTrue(Shots.texts(account.getWindow().getDecorView()).toString(),
                account.findViewById(R.id.sign_in_layout).isShown());

        // After signing in, the screen must show the local user's name and email, and the sign-in
        // row must be hidden.
        signIn(controller);
        Shots.save(account, "Account");
        List<String> texts = Shots.texts(account.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Local user") && texts.contains("local.user@example.com"));
        assertFalse(account.findViewById(R.id.sign_in_layout).isShown());

        // A long press on the account text opens the screen that shows the user id, here
        // local-user.
        account.findViewById(R.id.account_textview).performLongClick();
        UserIdActivity userId = follow(UserIdActivity.class, shadowOf(account).getNextStartedActivity());
        assertTrue(Shots.texts(userId.getWindow().getDecorView()).contains("local-user"));
        // Back on the start screen, signed in, the sync starts.
        backToStartScreen(mainController);
        // The settings document for local-user now exists in Firestore.
        assertTrue(settings("local-user").get().getResult().exists());

        // Progress of each kind before sign-out: a test log, a flag, an earned topic and
        // rate_done.
        TheoryDatabase db = db(main);
        db.insertTestLog(AppHelper.getCurrentAppleTimestamp() - 60, 100, true, 0.5, 0, true);
        db.setFlagNow(1, true, true);
        db.unlockFirstLockedTopic(true);
        prefs(main).edit().putBoolean("rate_done", true).apply();
        // Sign-out asks first; confirming it clears logs and flags locally, keeps the earned
        // topic, and shows the sign-in row again.
        account.findViewById(R.id.sign_out_layout).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppHelper.isSignedIn());
        assertTrue(db.listTestDates().isEmpty());
        assertEquals(0, db.countFlaggedQuestions());
        assertEquals("the earned topic stays open", 3, db.unlockedCategoryCount());
        assertTrue(controller.get().findViewById(R.id.sign_in_layout).isShown());
        // What was there was pushed to the account first, so signing in again restores it.
        assertEquals(1, settings("local-user").collection("TestLogs").get().getResult().getDocuments().size());
        // Signing in again and returning to the start screen brings the pushed log and flag back
        // into the same local database.
        signIn(controller);
        backToStartScreen(mainController);
        assertEquals(1, db.listTestDates().size());
        assertEquals(1, db.countFlaggedQuestions());
    }

    /** Signs in on the Account screen as the sign-in screens would. */
    private static void signIn(ActivityController<AccountStatusActivity> controller) {
        // Taps sign in, checks the request code, runs LocalSignInActivity on a copy of that
        // intent, and feeds its result code back to the account screen.
        AccountStatusActivity account = controller.get();
        account.findViewById(R.id.sign_in_layout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(3004, signIn.requestCode);
        LocalSignInActivity local = Robolectric.buildActivity(LocalSignInActivity.class, new Intent(signIn.intent)).setup().get();
        // LocalSignInActivity must finish at once, setting the result code that is passed on
        // below.
        assertTrue(local.isFinishing());
        // The result is delivered between pause and resume, which is the order in which the
        // platform hands a result to an activity coming back to the front.
        controller.pause();
        shadowOf(account).receiveResult(signIn.intent, shadowOf(local).getResultCode(), null);
        controller.resume();
        idle();
    }

    /** The start screen comes back to the front. */
    private static void backToStartScreen(ActivityController<MainActivity> mainController) {
        // Runs the full stop, restart and start cycle rather than only pause and resume, so work
        // tied to onStop, onRestart or onStart runs as it would after another activity had covered
        // the screen.
        mainController.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void resetStatisticsStaysResetOnAFreshStart() {
        ActivityController<MainActivity> mainController = start();
        // Signed in first, so that the reset below is also seen by the account data that a fresh
        // start syncs from.
        signIn(Robolectric.buildActivity(AccountStatusActivity.class,
                click(open(R.id.settings_nav_item), R.id.account_layout)).setup());
        TheoryDatabase db = db(main);
        long date = AppHelper.getCurrentAppleTimestamp() - 60;
        // A log with one answer for RP001; updateCorrectAttemptsFromLogs turns it into the
        // percentage that the practice list shows.
        db.insertTestLog(date, 100, false, 1, 0, true);
        db.insertAnswerLogs(Collections.<String, Object>singletonMap("RP001", 1L), date);
        db.updateCorrectAttemptsFromLogs();
        backToStartScreen(mainController);
        assertTrue(practiceList().contains("17%"));

        click(open(R.id.settings_nav_item), R.id.reset_statistics_textview);
        answer(AlertDialog.BUTTON_POSITIVE);
        // A second start() replaces main with a new activity, whose startup must not bring the
        // cleared log or its percentage back.
        start();
        assertTrue(db.listTestDates().isEmpty());
        assertFalse(practiceList().contains("17%"));
    }

    /** The topics of the practice list, with their percentages. */
    private List<String> practiceList() {
        // Opening Practice also makes it the shown screen; only visible texts inside the topic
        // list are returned.
        return Shots.texts(open(R.id.practice_nav_item).findViewById(R.id.groups_recyclerview));
    }

    @Test
    public void invitationLinkNeedsSignInAndThenSharesTheDynamicLink() {
        start();
        View settings = open(R.id.settings_nav_item);
        // Signed out, the invite row asks the user to sign in, and confirming opens the drawer.
        click(settings, R.id.invite_friends_linearlayout);
        answer(AlertDialog.BUTTON_POSITIVE);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation: advancing one second and forcing computeScroll lets
        // it settle before isDrawerOpen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the opening animation
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Signed in, the first tap creates a share link and stores it in sharing_url; a second tap
        // shows a dialog whose second visible text starts with that link.
        FirebaseAuth.getInstance().updateCurrentUser(USER);
        click(settings, R.id.invite_friends_linearlayout);
        String url = prefs(main).getString("sharing_url", "");
        assertTrue(url, url.startsWith("https://share-links.example/adi/"));
        click(settings, R.id.invite_friends_linearlayout);
        assertTrue(Shots.texts(latestDialog().getWindow().getDecorView()).get(1).startsWith(url));
    }

    /** A second copy of the app, on another device: its own databases and preferences. */
    private static class OtherDevice extends ContextWrapper {
        /**
         * Creates the redirected data directory so that files placed below it have a parent.
         */
        OtherDevice(Context base) {
            super(base);
            new File(getApplicationInfo().dataDir).mkdirs();
        }

        @Override
        public ApplicationInfo getApplicationInfo() {
            // Copies the info before changing dataDir, so the real application's ApplicationInfo
            // is left untouched; every call builds a fresh copy with the /other suffix.
            ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
            info.dataDir = info.dataDir + "/other";
            return info;
        }

        @Override
        public File getDatabasePath(String name) {
            // Database files go under dataDir/other/databases, apart from the files main uses.
            return new File(getApplicationInfo().dataDir + "/databases", name);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // Uses the same preference store under prefixed names, so app_settings becomes
            // other_app_settings and the two copies never share values.
            return super.getSharedPreferences("other_" + name, mode);
        }
    }

    @Test
    public void syncBringsTwoDevicesTogether() {
        FirebaseAuth.getInstance().updateCurrentUser(USER);
        Context other = new OtherDevice(org.robolectric.RuntimeEnvironment.getApplication());
        // The second manager shares the one Firestore instance with the app, so both copies see
        // the same user's data; its listeners start before main exists.
        SettingsSyncManager otherSync = new SettingsSyncManager(other, FirebaseFirestore.getInstance());
        otherSync.startSync();
        ActivityController<MainActivity> controller = start();

        // Progress made here reaches the other device when the start screen comes back.
        long testDate = AppHelper.getCurrentAppleTimestamp() - 60;
        db(main).insertTestLog(testDate, 100, true, 0.5, 0, true);
        db(main).setFlagNow(1, true, true);
        // The restart cycle pushes main's new log and flag; after the idle, the other copy's
        // database holds the same test date and one flag.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(testDate, (long) db(other).listTestDates().get(0));
        assertEquals(1, db(other).countFlaggedQuestions());

        // A reset and a purchase made on the other device reach this one.
        OverallSettingsFragment.resetStatistics(other);
        db(other).insertOwnedItem("adi", "order1", USER.getUid(), true);
        // syncAll pushes the other copy's reset and owned item; main must then have no test dates
        // and all content unlocked.
        otherSync.syncAll();
        idle();
        assertTrue(db(main).listTestDates().isEmpty());
        assertTrue(AppHelper.isAllContentUnlocked(db(main)));

        // Stopped with the activity: later changes no longer arrive.
        controller.pause().stop().destroy();
        db(other).setFlagNow(2, true, true);
        otherSync.syncAll();
        idle();
        assertEquals(1, db(main).countFlaggedQuestions());
        // Detaches the other copy's listeners so nothing keeps running into later tests.
        otherSync.stopListeners();
    }
}
