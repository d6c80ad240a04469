/*
 * Exercises hazard perception end to end: the video grid on MainActivity, the introduction, test,
 * results and review screens, star scoring, video lookup, and DownloadService with its progress
 * dialog. setUp gives every test a mounted card with room, a fixed clip length and no video files,
 * and uses up download id 0. Tests then copy sample files into place or finish downloads by hand.
 * Screens opened by a tap are built from the intent the previous one started and kept, with
 * started services, so they are destroyed after the test. Players run on the looper's clock, while
 * the download thread is awaited with real sleeps.
 */
package com.lanrizo.theorytest;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanrizo.hptlibrary.actualtest.PlayVideoReviewActivity;
import com.lanrizo.hptlibrary.actualtest.SliderBackView;
import com.lanrizo.hptlibrary.actualtest.VideosTestActivity;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.lanrizo.hptlibrary.db.HptDatabaseHelper;
import com.lanrizo.hptlibrary.menu.PlayIntroductionActivity;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.VideoRateAction;
import com.lanrizo.theorytest.download.DownloadProgressDialog;
import com.lanrizo.theorytest.download.DownloadService;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hazard perception from the start screen: the grid, introduction, test, results and review, and the
 * video downloads. Robolectric plays no media: its MediaPlayer shadow stands in for every player,
 * prepared at once as a 60 s clip whose position runs with the looper's clock. Its DownloadManager
 * fetches nothing: the tests complete a download as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HazardPerceptionTest.ShadowDownloads.class)
public class HazardPerceptionTest {

    /** Robolectric's download cursor reads only the status as an int; this one also gives sizes and a reason. */
    @Implements(DownloadManager.class)
    public static class ShadowDownloads extends ShadowDownloadManager {
        /**
         * Static, so setUp resets it; tests set it before marking a request failed, and every row
         * returned carries this value as its reason.
         */
        static int reason;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Ids, status and byte counts still come from Robolectric's own rows, so what the
            // tests set on each request shows up here; only the reason column is added.
            Cursor rows = super.query(query);
            MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_STATUS,
                    COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES, COLUMN_REASON});
            // Copies every matching row; with no matching request the cursor is empty but has the
            // same columns.
            while (rows.moveToNext()) {
                cursor.addRow(new Object[]{rows.getLong(rows.getColumnIndex(COLUMN_ID)),
                        rows.getInt(rows.getColumnIndex(COLUMN_STATUS)),
                        rows.getLong(rows.getColumnIndex(COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                        rows.getLong(rows.getColumnIndex(COLUMN_TOTAL_SIZE_BYTES)), reason});
            }
            return cursor;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void setUp() {
        // Every source a player opens gets a duration of 60000 ms and no preparation delay, so
        // clips end as soon as the clock passes 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A mounted card with room for the videos, which the expansion file (getObbDir) needs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sd");
        // 100 blocks in all, 100 free and 100 available under "/", which is enough room for the
        // downloads to be enqueued.
        ShadowStatFs.registerStats("/", 100, 100, 100);
        // Real download ids start at 1: use up Robolectric's 0.
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/"))));
        ShadowDownloads.reason = 0;
        // Robolectric keeps the card between tests: nothing is downloaded at first.
        new File(AppHelper.getObbFilePath(context)).delete();
        new File(AppHelper.getExtraVideosZipPath(context)).delete();
    }

    /** What a test started; as the system would, finished screens and the services are destroyed after it, which ends their threads. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void destroyFinished() {
        // Only screens the app itself finished are destroyed; screens still open are left alone.
        for (ActivityController<?> screen : screens) {
            if (screen.get().isFinishing()) {
                screen.destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private void startDownloadService(MainActivity main) {
        // Takes the service intent MainActivity last sent and runs create and one startCommand
        // (flags 0, start id 1); without this no download service runs at all.
        services.add(Robolectric.buildService(DownloadService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the players run for the given seconds. */
    private static void play(double seconds) {
        // Advances the looper clock by that many milliseconds, running the players' timed
        // callbacks on the way; 0.5 s becomes 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Waits for the download service's thread, which polls every 2 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 rounds of 100 ms, about 15 s; each round idles the main looper so results the
        // thread posts back are applied. Fails if the condition is still false.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    private String log() {
        StringBuilder log = new StringBuilder();
        // The app's own log text, used to check what the download code recorded.
        AppHelper.readLogs(context, log);
        return log.toString();
    }

    /** Puts the sample file the server has under that name where a download delivers it. */
    private void deliver(String name, String path) throws Exception {
        // Creates the missing parent folders before the file is written.
        new File(path).getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("sample_videos/" + name); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    private void deliverVideos() throws Exception {
        // Both archives the videos are read from: the expansion file and the extra CGI zip.
        deliver("main.obb", AppHelper.getObbFilePath(context));
        deliver("cgiExtraVideos.zip", AppHelper.getExtraVideosZipPath(context));
    }

    private ActivityController<MainActivity> openHazardPerception() {
        // visible() lays the views out, so the tiles can be found and clicked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        // The drawer's row is tapped, as a user does, so that the drawer checks it.
        tapRow(controller.get().getNavigationView(), R.id.hazard_perception_nav_item);
        idle();
        return controller;
    }

    private static void tapRow(View view, int itemId) {
        // Walks the view tree depth first and clicks every navigation row whose menu item has that
        // id.
        if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == itemId) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tapRow(((ViewGroup) view).getChildAt(i), itemId);
        }
    }

    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Fails with a null pointer if nothing was started, and fails the assertion if the started
        // class is another one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so the extras the app put in reach the new screen; the
        // controller is kept so it is destroyed after the test.
        ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup().visible();
        screens.add(next);
        idle();
        return next.get();
    }

    private static View tile(Activity main, int position) {
        RecyclerView grid = main.findViewById(R.id.videos_recyclerview);
        // Adapter position, not video number: position 0 is the CGI header, 1 to 3 are videos 1 to
        // 3, 4 is the non-CGI header and 5 is video 4. Throws if that holder is not laid out.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    private static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void gridShowsBothGroupsWithStarsAndLocksAndKeepsTheSelection() throws Exception {
        deliverVideos();
        // A stored score for which tile 2 shows star_3 but not star_4.
        new HptDatabaseHelper(context).setUserScore(2, 3);
        ActivityController<MainActivity> controller = openHazardPerception();
        MainActivity main = controller.get();
        assertEquals(Arrays.asList("DVSA CGI videos", "1", "2", "3", "DVSA non-CGI videos", "4"),
                Shots.texts(main.findViewById(R.id.videos_recyclerview)).subList(0, 6));
        assertEquals(View.VISIBLE, visibility(tile(main, 2), R.id.star_3));
        assertEquals(View.INVISIBLE, visibility(tile(main, 2), R.id.star_4));
        // Tile 3 is locked in the free version, while tile 1 is not.
        assertEquals(View.VISIBLE, visibility(tile(main, 3), R.id.lock_imageview));
        assertEquals(View.GONE, visibility(tile(main, 1), R.id.lock_imageview));

        // Selecting tile 1 shows its translucent overlay, which must still be there after the
        // activity is recreated.
        tile(main, 1).performClick();
        Shots.save(main, "hpt-grid");
        controller.recreate();
        idle();
        main = controller.get();
        assertEquals(View.VISIBLE, visibility(tile(main, 1), R.id.transparent_view_with_alpha));

        // A locked video leads to the full version.
        tile(main, 3).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof UnlockFullVersionFragment);
    }

    @Test
    public void introductionPlaysAndClosesAtItsEnd() throws Exception {
        deliverVideos();
        MainActivity main = openHazardPerception().get();
        main.findViewById(R.id.introduction_textview).performClick();
        PlayIntroductionActivity introduction = follow(main, PlayIntroductionActivity.class);
        assertTrue(((CustomVideoView) introduction.findViewById(R.id.introduction_videoview)).isPlaying());
        // 59 s into the 60 s clip the screen is still open; 2 s more passes the end and the
        // activity finishes itself.
        play(59);
        assertFalse(introduction.isFinishing());
        play(2);
        assertTrue(introduction.isFinishing());
    }

    @Test
    public void testScoresEachClipThenResultsOpenTheReviewAndTheRatePrompt() throws Exception {
        deliverVideos();
        // With passed_count at 2, this test's pass is the third, which brings the rate prompt
        // later.
        prefs().edit().putInt("passed_count", 2).apply();
        ActivityController<MainActivity> controller = openHazardPerception();
        MainActivity main = controller.get();
        // Positions 1, 2 and 5 are videos 1, 2 and 4.
        for (int position : new int[]{1, 2, 5}) {
            tile(main, position).performClick();
        }
        main.findViewById(R.id.start_textview).performClick();
        idle();
        // Start shows a dialog first; its negative button leads on to the test activity.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        VideosTestActivity test = follow(main, VideosTestActivity.class);

        // Hazard windows: video 1 from 21 s, video 2 from 34.5 s, each 6 s long in fifths.
        for (double tapAt : new double[]{22, 35}) {
            // Taps at 22 s and 35 s fall inside their windows; the rest of the 60 s is played out
            // and pause/resume moves to the next clip.
            play(tapAt);
            test.findViewById(R.id.front_auxiliary_view).performClick();
            play(60 - tapAt);
            test.findViewById(R.id.pause_resume_button).performClick();
            idle();
        }
        // Video 4 (hazard from 40 s): four taps a second apart look like cheating and score 0.
        play(40);
        for (int i = 0; i < 4; i++) {
            test.findViewById(R.id.front_auxiliary_view).performClick();
            play(1);
        }
        // 40 + 4 + 16 = 60 s, the end of the third clip.
        play(16);
        test.findViewById(R.id.finish_test_textview).performClick();
        idle();
        // Two clips at 5 of 5 and one at 0 give 10 of 15, shown as a pass.
        assertEquals(Arrays.asList("You scored 10 out of 15: passed", "Video 1 (no. 1)", "Score: 5 of 5", "Review",
                "Video 2 (no. 2)", "Score: 5 of 5", "Review", "Video 3 (no. 4)", "Score: 0 of 5", "Review"),
                Shots.texts(test.findViewById(R.id.fragment_container)));

        // The review of video 1: its tap on the slider, seeking by the slider, the red circle.
        ((ViewGroup) test.findViewById(R.id.results_container)).getChildAt(0).performClick();
        PlayVideoReviewActivity review = follow(test, PlayVideoReviewActivity.class);
        SliderBackView slider = review.findViewById(R.id.slider_back_view);
        // x is 40% of the slider's width inside its padding; on a 60 s clip that seeks to 24 s,
        // checked to within 100 ms.
        float x = slider.getPaddingLeft() + 0.4f * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
        assertEquals(24000, ((CustomVideoView) review.findViewById(R.id.review_videoview)).getCurrentPosition(), 100);
        play(0.5);
        Thread.sleep(300);
        idle();
        Shots.save(review, "hpt-review");
        review.findViewById(R.id.exit_button).performClick();
        assertTrue(review.isFinishing());

        // Back on the grid after a third pass, the rate prompt leads to the store.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // A resolver entry for the store's details link, so the app can start it.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        // Returning to the grid shows the rate prompt; its positive button opens that link and
        // resets passed_count to 0.
        controller.pause().resume();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertEquals(0, prefs().getInt("passed_count", -1));
    }

    /** Starts a test of the tiles at these grid positions, the introduction already seen. */
    private ActivityController<VideosTestActivity> startTest(int... positions) throws Exception {
        deliverVideos();
        // With the introduction marked as seen, Start goes straight to the test. The returned
        // controller is built from the intent Start sent and is not added to screens.
        prefs().edit().putString("user_saw_introduction", "true").apply();
        MainActivity main = openHazardPerception().get();
        for (int position : positions) {
            tile(main, position).performClick();
        }
        main.findViewById(R.id.start_textview).performClick();
        idle();
        return Robolectric.buildActivity(VideosTestActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
    }

    @Test
    public void theLastClipEndingWhileTheAppIsInTheBackgroundShowsTheResultsOnReturn() throws Exception {
        ActivityController<VideosTestActivity> test = startTest(1);
        play(22);
        test.get().findViewById(R.id.front_auxiliary_view).performClick();
        // The test is stopped after the tap at 22 s; 40 s more passes the clip's end at 62 s while
        // it is in the background.
        test.pause().stop();
        play(40);
        // On return the results appear as if the clip had ended in front: the one tap scores 5 of
        // 5.
        test.restart().resume();
        idle();
        assertEquals(Arrays.asList("You scored 5 out of 5: passed", "Video 1 (no. 1)", "Score: 5 of 5", "Review"),
                Shots.texts(test.get().findViewById(R.id.fragment_container)));
    }

    @Test
    public void theCheatingWarningFadesInAtOnceOnASecondClipToo() throws Exception {
        VideosTestActivity test = startTest(1, 2).get();
        // Animations draw a frame at each step of the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        View warning = test.findViewById(R.id.cheating_view);
        for (int clip = 0; clip < 2; clip++) {
            // For each clip, four taps a second apart from 30 s, then 26.5 s more reaches 60.5 s,
            // past the end.
            play(30);
            for (int i = 0; i < 4; i++) {
                test.findViewById(R.id.front_auxiliary_view).performClick();
                play(1);
            }
            play(26.5);
            // The clip has ended: the warning is fully shown within about a second.
            for (int i = 0; i < 15; i++) {
                play(0.1);
            }
            // 1.5 s after the end the warning is at full alpha, on the second clip as on the
            // first.
            assertEquals(1f, warning.getAlpha(), 0.01f);
            // Moves on to the next clip.
            test.findViewById(R.id.pause_resume_button).performClick();
            play(0.1);
        }
    }

    @Test
    @Config(qualifiers = "w150dp-h640dp")
    public void aWindowNarrowerThanATileShowsTheGridOnceItIsWideEnough() throws Exception {
        deliverVideos();
        ActivityController<MainActivity> controller = openHazardPerception();
        // Widening the window and recreating the activity lays the grid out again; tile 1 then
        // shows its number.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        controller.recreate();
        idle();
        assertEquals("1", Shots.texts(tile(controller.get(), 1)).get(0));
    }

    @Test
    public void starsAreTheBestFifthOfTheHazardWindowThatATapHits() {
        VideosTestActivity test = new VideosTestActivity();
        // Window from 10 s to 20 s in 2 s fifths: a tap at 13.5 s is in the second fifth and gets
        // 4 stars. With 11 s also tapped, the best fifth gives 5. A tap at exactly 20 s counts for
        // 1, taps at 9.999 s and 20.001 s are outside and give 0, and null taps give 0.
        assertEquals(4, test.computeStars(10, 20, new ArrayList<>(Arrays.asList(13500))));
        assertEquals(5, test.computeStars(10, 20, new ArrayList<>(Arrays.asList(13500, 11000))));
        assertEquals(1, test.computeStars(10, 20, new ArrayList<>(Arrays.asList(20000))));
        assertEquals(0, test.computeStars(10, 20, new ArrayList<>(Arrays.asList(9999, 20001))));
        assertEquals(0, test.computeStars(10, 20, null));
    }

    @Test
    public void videosAreStoredEntriesOfTheExpansionFileThenOfTheExtraZip() throws Exception {
        VideoRateAction videos = new VideoRateAction();
        // With no files delivered there is no descriptor.
        assertNull(videos.getAssetFileDescriptor(context, "intr"));
        deliverVideos();
        // "intr" has no Uri even with the files present; it is read through a descriptor.
        assertNull(videos.getUri(context, "intr"));
        // Each found clip is checked for its MP4 header and its length; a name in neither archive
        // gives null.
        assertEquals(2201, mp4Length(videos.getAssetFileDescriptor(context, "intr")));
        assertEquals(2920, mp4Length(videos.getAssetFileDescriptor(context, "cgi01")));
        assertNull(videos.getAssetFileDescriptor(context, "clip99"));
    }

    /** The descriptor starts at the clip's first box, "ftyp". */
    private static long mp4Length(AssetFileDescriptor clip) throws Exception {
        // In an MP4 box header, bytes 4 to 7 hold the box type, so "ftyp" there shows the
        // descriptor starts at the clip itself and not at an archive entry header.
        byte[] head = new byte[8];
        try (InputStream in = clip.createInputStream()) {
            assertEquals(8, in.read(head));
        }
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        return clip.getLength();
    }

    @Test
    public void openingHazardPerceptionDownloadsTheMissingVideosWithProgress() throws Exception {
        MainActivity main = openHazardPerception().get();
        // With no files present, opening the grid enqueues 2 downloads and stores their ids in
        // preferences.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        long id = prefs().getLong("all_videos_downloading_id", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://localhost:8080/videos/main.obb", shadowOf(request).getUri().toString());
        assertEquals("http://localhost:8080/videos/cgiExtraVideos.zip", shadowOf(shadowOf(downloads)
                .getRequest(prefs().getLong("cgi_extra_videos_downloading_id", -1))).getUri().toString());

        // The expansion download is marked running with 11193 bytes in total before the service
        // starts polling it.
        shadowOf(request).setTotalSize(11193);
        shadowOf(request).setStatus(STATUS_RUNNING);
        startDownloadService(main);
        final DownloadProgressDialog dialog = (DownloadProgressDialog) main.getSupportFragmentManager().findFragmentByTag("download_progress");
        // Raises the bytes by 50 every 100 ms until the dialog shows a time remaining or the total
        // is reached; 1000 of 11193 is already about 8.9%, so progress is at least 8.
        for (int bytes = 1000; dialog.timeRemainingView.getVisibility() != View.VISIBLE && bytes < 11193; bytes += 50) {
            shadowOf(request).setBytesSoFar(bytes);
            Thread.sleep(100);
            idle();
        }
        assertTrue(dialog.timeRemainingView.getText().toString().startsWith("Time remaining: "));
        assertTrue(dialog.progressBar.getProgress() >= 8);

        // The system completes the download: the file in place, the status, the broadcast.
        deliver(shadowOf(request).getUri().getLastPathSegment(), shadowOf(request).getDestination().getPath());
        shadowOf(request).setStatus(STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
        // After completion the app checks the file's md5 and logs the result; the dialog then
        // reports the download finished.
        await(() -> log().contains("is md5 the same for " + AppHelper.getObbFilePath(context) + ": true"));
        await(() -> "Download finished".equals(dialog.mainLabelView.getText().toString()));
    }

    @Test
    public void tilesShowTheDownloadAndStartWaitsForTheFileOfTheClip() throws Exception {
        prefs().edit().putString("user_saw_introduction", "true").apply();
        MainActivity main = openHazardPerception().get();
        long id = prefs().getLong("all_videos_downloading_id", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        shadowOf(request).setTotalSize(11193);
        // 5597 of 11193 bytes is 50%, which the ring on tile 5, video 4, must show.
        shadowOf(request).setBytesSoFar(5597);
        shadowOf(request).setStatus(STATUS_RUNNING);
        startDownloadService(main);
        ProgressBar clipRing = tile(main, 5).findViewById(R.id.ring_progressbar);
        await(() -> clipRing.getProgress() == 50);
        assertEquals(View.VISIBLE, clipRing.getVisibility());
        assertEquals(View.VISIBLE, visibility(tile(main, 5), R.id.transparent_view_with_alpha));

        // Video 4 is in main.obb: while it downloads, Start shows its progress instead of the test.
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("download_progress")).dismiss();
        tile(main, 5).performClick();
        main.findViewById(R.id.start_textview).performClick();
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("download_progress"));
        // While the clip's file is missing, no test activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The system completes the download; the tile is ready and the same tap starts the test.
        deliver("main.obb", shadowOf(request).getDestination().getPath());
        shadowOf(request).setStatus(STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
        // Once the ring is hidden, the tile is ready.
        await(() -> visibility(tile(main, 5), R.id.ring_progressbar) == View.GONE);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("download_progress")).dismiss();
        main.findViewById(R.id.start_textview).performClick();
        follow(main, VideosTestActivity.class);
    }

    @Test
    public void backFromFullVersionShowsTheGridUnderItsTitle() throws Exception {
        deliverVideos();
        MainActivity main = openHazardPerception().get();
        // Tile 3 is locked, so it opens the full version screen.
        tile(main, 3).performClick();
        idle();
        assertEquals("Full version", main.getToolbar().getTitle());
        // Back restores the grid, its title and the checked drawer row.
        main.onBackPressed();
        idle();
        assertEquals("Hazard perception", main.getToolbar().getTitle());
        assertTrue(main.getNavigationView().getMenu().findItem(R.id.hazard_perception_nav_item).isChecked());
        assertNotNull(main.findViewById(R.id.videos_recyclerview));
    }

    @Test
    public void downloadsNeedRoomOnACardAndFailuresAreReported() throws Exception {
        // No card and no free blocks: opening the grid reports that no storage was found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowStatFs.registerStats("/", 100, 0, 0);
        MainActivity main = openHazardPerception().get();
        assertTrue(Shots.texts(latestDialog().getWindow().getDecorView()).contains("No storage found"));
        // A card appears but still has no room, so retrying reports not enough space and nothing
        // is enqueued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Shots.texts(latestDialog().getWindow().getDecorView()).contains("Not enough space"));
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // Declining closes the screen.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());

        // With room, both downloads start; the server refuses the expansion file while the service polls.
        ShadowStatFs.registerStats("/", 100, 100, 100);
        main = openHazardPerception().get();
        long allId = prefs().getLong("all_videos_downloading_id", -1);
        long extraId = prefs().getLong("cgi_extra_videos_downloading_id", -1);
        // Reason 403 with a failed status is seen by the service's poll: it posts notification
        // 111, logs the refusal, forgets the id and removes the request.
        ShadowDownloads.reason = 403;
        shadowOf(shadowOf(downloads).getRequest(allId)).setStatus(STATUS_FAILED);
        startDownloadService(main);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(111) != null);
        assertTrue(log().contains("download refused, videos type 0"));
        assertFalse(prefs().contains("all_videos_downloading_id"));
        assertNull(shadowOf(downloads).getRequest(allId));

        // Any other failure reaches the completion receiver, which reports it the same way.
        notifications.cancelAll();
        // This failure reaches the app through the completion broadcast instead of the poll and
        // ends the same way.
        ShadowDownloads.reason = ERROR_HTTP_DATA_ERROR;
        shadowOf(shadowOf(downloads).getRequest(extraId)).setStatus(STATUS_FAILED);
        context.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, extraId));
        idle();
        assertNotNull(shadowOf(notifications).getNotification(111));
        assertFalse(prefs().contains("cgi_extra_videos_downloading_id"));
        assertNull(shadowOf(downloads).getRequest(extraId));
    }
}
