/*
 * Runs a sequence of test videos one at a time and scores each one from the moments the user
 * tapped during playback. Each video is shown through PlayVideoTestFragment, which calls back into
 * recordClickTime and onVideoCompleted. The activity keeps the shown ids, the completed ids and
 * the per-video tap times, and saves them when it is recreated. When a video completes, the
 * activity either zeroes its score and flashes a warning overlay because the taps are too evenly
 * spaced, or it stores a star score derived from the clip's start and end times. Once no unshown
 * video remains, TestResultsFragment receives SQL text that selects the completed videos in the
 * order they were finished.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.RateAction;
import com.lanrizo.hptlibrary.auxiliary.RedCircleFrame;
import com.lanrizo.hptlibrary.auxiliary.VideoItem;
import com.lanrizo.hptlibrary.db.HptDatabaseHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

public class VideosTestActivity extends AppCompatActivity implements
        PlayVideoTestFragment.NavigationListener,
        PlayVideoTestFragment.ExitListener,
        PlayVideoTestFragment.TestEventListener,
        TestResultsFragment.ReviewListener {

    /**
     * Passed on unchanged to every fragment and to the review activity so they can resolve video
     * files.
     */
    private RateAction uriSupplier;
    private ArrayList<VideoItem> videosToTest;
    private HptDatabaseHelper database;
    /**
     * Ids already handed to showVideo, in order. findNextVideo skips these, so a video counts as
     * shown as soon as it is displayed, not when it is finished.
     */
    private ArrayList<Integer> shownVideoIds;
    /**
     * Ids in the order onVideoCompleted received them. This order becomes the row order of the
     * results.
     */
    private ArrayList<Integer> completedVideoIds;
    /**
     * For each video id, the playback positions in milliseconds at which the user tapped, in tap
     * order.
     */
    private HashMap<Integer, ArrayList<Integer>> videoClickedTimesInMillis;
    /**
     * Overlay flashed by animateCheatingView when detectCheating returns true.
     */
    private View cheatingView;
    private boolean analyticsEnabled;
    /**
     * Assigned only when analyticsEnabled is true, so every use must sit behind that flag.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Builds the launch intent. onCreate reads both extras back under the same keys, so the keys
     * here and there must stay in step.
     */
    public static Intent createIntent(Context context, RateAction uriSupplier, ArrayList<VideoItem>
            videosToTest) {
        Intent intent = new Intent(context, VideosTestActivity.class);
        intent.putExtra("uri_supplier", uriSupplier);
        intent.putParcelableArrayListExtra("videos_to_test", videosToTest);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics defaults to on when the setting has never been written.
        SharedPreferences sp = getSharedPreferences("app_settings", Context
                .MODE_PRIVATE);
        analyticsEnabled = sp.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The theme has to be set before setContentView so the layout inflates with it.
        if (AppUtils.isNightModeOn(this)) setTheme(R.style.DarkTheme);
        else setTheme(AppUtils.getThemeResId(this));
        setContentView(R.layout.activity_videos_test);
        database = new HptDatabaseHelper(this);
        uriSupplier = getIntent().getExtras().getParcelable("uri_supplier");
        videosToTest = getIntent().getParcelableArrayListExtra("videos_to_test");
        // On a fresh start the tracking state begins empty. After recreation it is restored from
        // the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            shownVideoIds = new ArrayList<>();
            completedVideoIds = new ArrayList<>();
            videoClickedTimesInMillis = new HashMap<>();
        }
        else {
            shownVideoIds = savedInstanceState.getIntegerArrayList("shown_videos_ids");
            completedVideoIds = savedInstanceState.getIntegerArrayList("completed_videos_ids");
            videoClickedTimesInMillis = (HashMap<Integer, ArrayList<Integer>>)
                    savedInstanceState.getSerializable("videos_clicked_times_in_millis");
        }
        cheatingView = findViewById(R.id.cheating_view);
        // The empty listener makes the overlay consume taps while it is visible, so they do not
        // reach the video fragment beneath it.
        cheatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swallows clicks while the view is shown
            }
        });
        // Only a fresh start shows the first video. After recreation the fragment manager restores
        // the current fragment itself, and calling showVideo again would also add a duplicate id.
        if (savedInstanceState == null) showVideo(findNextVideo());
    }

    /**
     * Returns the first video in list order whose id is not in shownVideoIds, or null once every
     * video has been shown.
     */
    private VideoItem findNextVideo() {
        for (VideoItem video : videosToTest)
            if (!shownVideoIds.contains(video.getId()))
                return video;
        return null;
    }

    private void showVideo(VideoItem video) {
        // The title uses the 1-based list position; for example, the third of five videos gives
        // "Video 3 of 5".
        String title = "Video " + (videosToTest.indexOf(video) + 1) + " of " + videosToTest.size();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PlayVideoTestFragment.newInstance
                        (uriSupplier, video, title))
                .commit();
        // The id is recorded right after the commit so that the next findNextVideo call moves past
        // this video.
        shownVideoIds.add(video.getId());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("shown_videos_ids", shownVideoIds);
        outState.putIntegerArrayList("completed_videos_ids", completedVideoIds);
        outState.putSerializable("videos_clicked_times_in_millis", videoClickedTimesInMillis);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (analyticsEnabled) firebaseAnalytics.setCurrentScreen(this, "Video Test",
                getClass().getSimpleName());
        AppUtils.appendLog(this, "Video Test");
    }

    /**
     * Builds a WHERE clause and an ORDER BY expression from completedVideoIds, so the results list
     * only completed videos, in the order they were finished.
     */
    private void showResults() {
        String inClause = buildInClause(completedVideoIds);
        String orderCase = buildOrderCase(completedVideoIds);
        // Completion can arrive while the activity is stopped and its state saved, where commit()
        // would throw; the results are committed anyway and shown when the user comes back.
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, TestResultsFragment.newInstance
                            (uriSupplier, inClause, orderCase))
                    .commitAllowingStateLoss();
        }
        catch (IllegalStateException e) {
            // The transaction is dropped when it cannot be committed
        }
    }

    @Override
    public void recordClickTime(int videoId, int clickTimeMillis) {
        // A video's list is created on its first tap. A video with no taps therefore has no map
        // entry, and later lookups for it return null.
        ArrayList<Integer> clickedTimes = videoClickedTimesInMillis.get(videoId);
        if (clickedTimes == null) {
            clickedTimes = new ArrayList<>();
            videoClickedTimesInMillis.put(videoId, clickedTimes);
        }
        clickedTimes.add(clickTimeMillis);
    }

    /**
     * Called by the fragment once per video. The id is appended to completedVideoIds before
     * scoring, so a video flagged as cheating still appears in the results, with score 0.
     */
    @Override
    public void onVideoCompleted(int videoId) {
        completedVideoIds.add(videoId);
        ArrayList<Integer> clickedTimesInMillis = videoClickedTimesInMillis.get(videoId);
        // clickedTimesInMillis is null when the user never tapped; detectCheating and computeStars
        // both treat that as no taps.
        if (detectCheating(clickedTimesInMillis)) {
            database.setUserScore(videoId, 0);
            animateCheatingView();
        }
        else {
            // Index 0 is the clip start and index 1 the clip end. computeStars compares them
            // against tap times converted to seconds.
            double[] startAndEndTimes = database.getStartAndEndTimes(videoId);
            int score = computeStars(startAndEndTimes[0], startAndEndTimes[1], clickedTimesInMillis);
            database.setUserScore(videoId, score);
            // The results open automatically only on this non-cheating path, and only once no
            // unshown video remains.
            if (findNextVideo() == null) {
                showResults();
            }
        }
    }

    /**
     * Called by the fragment while a video plays, so the display does not sleep mid-clip.
     */
    @Override
    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * When the list is exhausted, the user sees a toast and goes straight to the results.
     */
    @Override
    public void nextVideo() {
        VideoItem nextVideo = findNextVideo();
        if (nextVideo != null) showVideo(nextVideo);
        else {
            Toast.makeText(this, "No more videos left", Toast.LENGTH_SHORT).show();
            showResults();
        }
    }

    @Override
    public void finishTest() {
        showResults();
    }

    @Override
    public void exit() {
        onBackPressed();
    }

    /**
     * Finds the video by a linear search over videosToTest. It then starts the review activity
     * with the stored red circles and the recorded taps, which are null when the video had no
     * taps.
     */
    @Override
    public void reviewVideo(int videoId) {
        VideoItem video = null;
        for (VideoItem v : videosToTest)
            if (videoId == v.getId()) video = v;
        ArrayList<RedCircleFrame> redCircles = database.getRedCircles(videoId);
        ArrayList<Integer> clickedTimesInMillis = videoClickedTimesInMillis.get(videoId);
        uriSupplier.getUri(this, video.getFileName());
        Intent intent = PlayVideoReviewActivity.createIntent
                (this, uriSupplier, video, redCircles, clickedTimesInMillis);
        startActivity(intent);
    }

    /**
     * Splits the clip into five equal zones, with the earliest worth 5 stars and the latest worth
     * 1, and returns the best zone hit by any tap. For a clip from 10 s to 20 s each zone is 2 s
     * wide: a tap at 13500 ms is 13.5 s, lands in [12,14) and earns 4, and an added tap at 11000
     * ms raises the result to 5.
     */
    public int computeStars(double clipStartTime, double clipEndTime,
            ArrayList<Integer> clickedTimes) {
        int result = 0;
        if (clickedTimes == null || clickedTimes.isEmpty()) return result;
        // 1/2/3/4/5 stars zones are clipLength/5 wide each; return maximum in magnitude if user
        // has ratings listed from many different ranges
        double zoneWidth = (clipEndTime - clipStartTime) / 5.0;
        double fiveStarsEnd = clipStartTime + zoneWidth;
        double fourStarsEnd = fiveStarsEnd + zoneWidth;
        double threeStarsEnd = fourStarsEnd + zoneWidth;
        double twoStarsEnd = threeStarsEnd + zoneWidth;
        double oneStarEnd = twoStarsEnd + zoneWidth;
        for (Integer clickTime : clickedTimes) {
            // Taps arrive as milliseconds of playback position and are converted to seconds to
            // match the clip bounds.
            double clickTimeInSeconds = clickTime / 1000.0;
            // clicks outside the clip give no stars
            if (clickTimeInSeconds < clipStartTime || clickTimeInSeconds > clipEndTime)
                continue;
            if (clickTimeInSeconds >= clipStartTime && clickTimeInSeconds < fiveStarsEnd) {
                result = Math.max(result, 5);}
            else if (clickTimeInSeconds >= fiveStarsEnd && clickTimeInSeconds < fourStarsEnd) {
                result = Math.max(result, 4);}
            else if (clickTimeInSeconds >= fourStarsEnd && clickTimeInSeconds < threeStarsEnd) {
                result = Math.max(result, 3);}
            else if (clickTimeInSeconds >= threeStarsEnd && clickTimeInSeconds < twoStarsEnd) {
                result = Math.max(result, 2);}
            else if (clickTimeInSeconds >= twoStarsEnd && clickTimeInSeconds <= oneStarEnd) {
                // The last zone's test uses <=, so a tap exactly at the clip end earns 1 star
                // rather than none.
                result = Math.max(result, 1);}
        }
        return result;
    }

    /**
     * Produces a SQL membership test on _id; for ids [7, 3] the text is "_id IN (7,3)". The
     * trailing comma left by the loop is replaced by the closing parenthesis; no ids give
     * "_id IN ()", which matches no row.
     */
    public static String buildInClause(ArrayList<Integer> idsList) {
        StringBuilder result = new StringBuilder();
        result.append("_id");
        result.append(" IN (");
        for (int i = 0; i < idsList.size(); i++) {
            result.append(idsList.get(i).intValue());
            result.append(',');
        }
        result.replace(result.length() - (idsList.isEmpty() ? 0 : 1), result.length(), ")");
        return result.toString();
    }

    /**
     * Produces an ORDER BY expression that sorts rows by their position in idsList rather than by
     * id. For [7, 3] it yields "CASE _id WHEN 7 THEN 0 WHEN 3 THEN 1 END ASC", which puts 7 first.
     * No ids give null, the default order, since a CASE needs at least one WHEN.
     */
    public static String buildOrderCase(ArrayList<Integer> idsList) {
        if (idsList.isEmpty()) return null;
        StringBuilder result = new StringBuilder();
        result.append("CASE _id");
        for (int i = 0; i < idsList.size(); i++) {
            int id = idsList.get(i).intValue();
            result.append(" WHEN ");
            result.append(id);
            result.append(" THEN ");
            result.append(i);
        }
        result.append(" END ASC");
        return result.toString();
    }

    /**
     * Fades the overlay in over 1 s, holds it for 3 s, fades it out over 1 s and then sets it to
     * GONE. Both branches start the fade-out from the end of the fade-in; they differ only in how
     * that callback is attached.
     */
    public void animateCheatingView() {
        if (cheatingView != null) {
            cheatingView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // withEndAction() needs API 16
                ViewPropertyAnimator inAnimator = cheatingView.animate().alpha
                        (1.0f).setDuration(1000).setStartDelay(0);
                inAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewPropertyAnimator outAnimator = cheatingView.animate().alpha
                                (0.0f).setDuration(1000).setStartDelay(3000);
                        outAnimator.setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (cheatingView != null)
                                    cheatingView.setVisibility(View.GONE);
                            }
                        });
                        outAnimator.start();
                    }
                });
                inAnimator.start();
            }
            else {
                cheatingView.animate().alpha(1.0f).setDuration(1000).setStartDelay(0)
                        .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
                        cheatingView.animate().alpha(0.0f).setDuration(1000).setStartDelay
                                (3000).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (cheatingView != null)
                                    cheatingView.setVisibility(View.GONE);
                            }
                        }).start();
                    }
                }).start();
            }
        }
    }

    private boolean detectCheating(ArrayList<Integer> clickedTimesMillis) {
        /* This method performs elementary cheating detection. Four consecutive clicks whose
         * intervals have a coefficient of variation below 0.05 count as cheating.
         */
        if (clickedTimesMillis == null || clickedTimesMillis.isEmpty()) return false;
        // A click less than half a second after a kept click is dropped
        ArrayList<Integer> filteredClickedTimesMillis = filterClicks(clickedTimesMillis);
        // Four taps are needed to give the three intervals that the coefficient of variation
        // compares.
        if (filteredClickedTimesMillis.size() < 4) return false;
        // every run of four consecutive clicks is checked
        for (int i = 0; i < filteredClickedTimesMillis.size() - 3; i++) {
            // Times are converted to seconds here. The ratio has no unit, so the conversion does
            // not affect the 0.05 threshold.
            float firstClickTime = filteredClickedTimesMillis.get(i) / 1000.0f;
            float secondClickTime = filteredClickedTimesMillis.get(i + 1) / 1000.0f;
            float thirdClickTime = filteredClickedTimesMillis.get(i + 2) / 1000.0f;
            float fourthClickTime = filteredClickedTimesMillis.get(i + 3) / 1000.0f;
            float coeffOfVar = coefficientOfVariation(firstClickTime, secondClickTime,
                    thirdClickTime, fourthClickTime);
            // For taps at 1.0, 2.0, 3.0 and 4.0 s, every interval is 1 s, the deviation is 0 and
            // the run counts as cheating. Intervals of 1.0, 1.5 and 0.5 s give a ratio of about
            // 0.41 and pass.
            if (coeffOfVar < 0.05f) {
                return true;
            }
        }
        return false;
    }

    /**
     * When a tap is closer than 0.5 s to the next one, the earlier tap is kept and the next is
     * skipped without being compared itself. For taps at 1000 and 1300 ms, only 1000 survives.
     */
    private ArrayList<Integer> filterClicks(ArrayList<Integer> clickedTimesMillis) {
        ArrayList<Integer> result = new ArrayList<>(clickedTimesMillis.size());
        boolean skip = false;
        for (int i = 0; i < clickedTimesMillis.size() - 1; i++) {
            if (skip) {
                skip = false;
                continue;
            }
            if (Math.abs(clickedTimesMillis.get(i + 1) / 1000.0f -
                    clickedTimesMillis.get(i) / 1000.0f) < 0.5) {
                result.add(clickedTimesMillis.get(i));
                skip = true;
            }
            else {
                result.add(clickedTimesMillis.get(i));
            }
        }
        if (!skip) result.add(clickedTimesMillis.get(clickedTimesMillis.size() - 1));
        return result;
    }

    /**
     * Divides the population standard deviation of the three intervals between the four times by
     * their mean interval.
     */
    private float coefficientOfVariation(float t1, float t2, float t3, float t4) {
        float d1 = t2 - t1;
        float d2 = t3 - t2;
        float d3 = t4 - t3;
        float average = (d1 + d2 + d3) / 3.0f;
        d1 -= average;
        d2 -= average;
        d3 -= average;
        float standardDeviation = (float) Math.sqrt((d1 * d1 + d2 * d2 + d3 * d3) / 3.0f);
        return (standardDeviation / average);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Back is intercepted only while a test video fragment is on screen; on the results screen
        // it leaves normally.
        if (fragment != null && fragment instanceof PlayVideoTestFragment && fragment.isVisible())
            // Confirm leaving while a test video is shown
            createExitDialog().show();
        else super.onBackPressed();
    }

    public AlertDialog createExitDialog() {
        final AlertDialog exitDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.are_you_sure_you_want_to_exit)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the superclass directly so this class's onBackPressed, and with it
                        // the confirmation, does not run again.
                        VideosTestActivity.super.onBackPressed();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Button colours are set in the show listener because the dialog's buttons are only
        // available once it has been shown.
        exitDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppUtils
                        .resolveColorAttr(VideosTestActivity.this, R.attr.colorAccent));
                exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppUtils
                        .resolveColorAttr(VideosTestActivity.this, R.attr.colorAccent));
            }
        });
        return exitDialog;
    }
}
