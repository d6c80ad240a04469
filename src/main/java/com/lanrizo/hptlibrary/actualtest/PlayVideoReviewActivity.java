/*
 * Plays back a rated video for review, with a red-circle overlay, a slider background that marks
 * the keyframe range and the clicked times, and a moving thumb. createIntent packs the rate
 * action, the video, the red circle frames and the clicked times, and onCreate reads them back
 * under the same keys. onCreate sets up the views, loads the video from a URI or an asset
 * descriptor, and then starts playback or restores it from saved state. A background
 * ProgressUpdater polls the playback position once per frame interval to move the thumb and update
 * the circles, and it runs until it is stopped. durationMs is set when the player is prepared and
 * is shared by the slider seek and the progress ratio.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.lanrizo.hptlibrary.auxiliary.RateAction;
import com.lanrizo.hptlibrary.auxiliary.RedCircleFrame;
import com.lanrizo.hptlibrary.auxiliary.RedCircleView;
import com.lanrizo.hptlibrary.auxiliary.VideoItem;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayVideoReviewActivity extends AppCompatActivity {
    private VideoItem video;
    private int durationMs;
    private CustomVideoView videoView;
    private RedCircleView redCircleView;
    private ArrayList<RedCircleFrame> redCircles;
    private ArrayList<Integer> clickedTimes;
    private SliderBackView sliderBackView;
    private SliderView sliderView;
    private Button pauseResumeButton;
    private FrameLayout resumeFrameLayout;
    private TextView resumeTextView;
    private ProgressUpdater progressUpdater;
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    /**
     * The extra keys used here must match the ones onCreate reads; the rate action and the video
     * travel as Parcelables and are read back with getParcelable.
     */
    public static Intent createIntent(Context context, RateAction rateAction, VideoItem video, ArrayList<RedCircleFrame> redCircles, ArrayList<Integer> clickedTimes) {
        Intent intent = new Intent(context, PlayVideoReviewActivity.class);
        intent.putExtra("uri_supplier", rateAction);
        intent.putExtra("video_object", video);
        intent.putParcelableArrayListExtra("red_circles", redCircles);
        intent.putIntegerArrayListExtra("clicked_times", clickedTimes);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // When the preference is missing, analytics is on by default; when it is off, analytics
        // stays null, so onResume checks analyticsEnabled before using it.
        analyticsEnabled = settings.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // The theme is chosen before setContentView so that the layout inflates with it.
        if (AppUtils.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppUtils.getThemeResId(this));
        }

        setContentView(R.layout.activity_play_video_review);

        video = getIntent().getExtras().getParcelable("video_object");
        redCircles = getIntent().getParcelableArrayListExtra("red_circles");
        clickedTimes = getIntent().getIntegerArrayListExtra("clicked_times");

        // Throws when the red circle list is empty, so the caller must pass at least one frame.
        double[] keyframeTimes = getMinAndMaxTimes(redCircles);
        double minTime = keyframeTimes[0];
        double maxTime = keyframeTimes[1];

        /* Controls selecting. */
        pauseResumeButton = (Button)findViewById(R.id.pause_resume_button);
        resumeFrameLayout = (FrameLayout)findViewById(R.id.resume_framelayout);
        resumeTextView = (TextView)findViewById(R.id.resume_textview);

        /* Video display. */
        videoView = (CustomVideoView)findViewById(R.id.review_videoview);

        /* RedCircleView display. */
        redCircleView = (RedCircleView)findViewById(R.id.red_circle_view);
        redCircleView.setKeyframes(redCircles, minTime, maxTime);

        /* Slider display. */
        sliderBackView = (SliderBackView)findViewById(R.id.slider_back_view);
        sliderBackView.setTimes(video.getDuration(), minTime, maxTime, clickedTimes);
        sliderView = (SliderView)findViewById(R.id.sliderview);

        /* Load video URI from RateAction. */
        RateAction uriSupplier = getIntent().getExtras().getParcelable("uri_supplier");
        // The URI is preferred, and the asset descriptor is only asked for when the URI is null;
        // if both are missing the activity fails with a RuntimeException.
        Uri videoUri = uriSupplier.getUri(this, video.getName());
        AssetFileDescriptor afd = null;
        if (videoUri == null) {
            afd = uriSupplier.getAssetFileDescriptor(this, video.getName());
        }
        if (videoUri != null) {
            videoView.setVideoURI(videoUri);
        } else if (afd != null) {
            videoView.setAssetFileDescriptor(afd);
        } else {
            throw new RuntimeException("PlayVideoReviewActivity: no uri and no afd");
        }

        /* Load & apply saved state. */
        if (savedInstanceState == null) {
            /* Start video playback. */
            playVideo();
        } else {
            // These keys are written in onSaveInstanceState; on restore the player seeks to the
            // saved position and then returns to whichever state it was in, playing or paused.
            int resumePosition = savedInstanceState.getInt("video_current_position");
            videoView.seekTo(resumePosition);

            boolean isPlaying = savedInstanceState.getBoolean("video_is_playing");
            if (isPlaying) {
                /* Resume video playback. */
                playVideo();
            } else {
                /* Resume video paused. */
                pauseVideo();
            }
        }

        videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Stores the duration in milliseconds that the slider seek and ProgressUpdater
                // divide or multiply by.
                durationMs = videoView.getDuration();
            }

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Reaching the end of the video closes the review screen.
                finish();
            }

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Logs the video name and both MediaPlayer codes and returns false, so this
                // listener does not claim the error as handled.
                AppUtils.appendLog(PlayVideoReviewActivity.this, "[PlayVideoReviewActivity] MediaPlayer error: videoName=" + video.getName() + "; what=" + what + "; extra=" + extra);
                return false;
            }

            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });

        sliderBackView.setSliderListener(new SliderListener() {
            @Override
            public void onPositionChanged(float positionRatio) {
                // positionRatio is the fraction of the track width, e.g. 0.25 of a 40000 ms video
                // seeks to 10000 ms.
                float posMs = durationMs * positionRatio;
                videoView.seekTo((int)(posMs));
            }
        });

        float fps = video.getFps();
        // Ticks once per frame of the video, and it must be stopped through stop(), which
        // onDestroy and onBackPressed both call.
        progressUpdater = new ProgressUpdater(fps);
        new Thread(progressUpdater).start();

        TextView videoNumberTextView = (TextView)findViewById(R.id.video_number_textview);
        videoNumberTextView.setText("Video 1 of 1");

        pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles on the player's actual state, not on the button label.
                if (videoView.isPlaying()) {
                    pauseVideo();
                } else {
                    playVideo();
                }
            }
        });

        resumeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the resume text always restarts playback and hides the overlay through
                // showPlayingControls.
                playVideo();
            }
        });

        Button exitButton = (Button)findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Video Test (Results)", getClass().getSimpleName());
        }
        AppUtils.appendLog(this, "Video Test (Results)");
    }

    /**
     * Pausing hides both slider views and shows the resume overlay, and it lets the screen lock
     * again.
     */
    private void pauseVideo() {
        videoView.pause();
        showPausedControls();

        /* Allow screen lock. */
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showPausedControls() {
        pauseResumeButton.setText("RESUME");
        sliderBackView.setVisibility(View.INVISIBLE);
        sliderView.setVisibility(View.INVISIBLE);
        resumeFrameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Playing shows the slider, hides the resume overlay and keeps the screen on while the video
     * plays.
     */
    private void playVideo() {
        videoView.start();
        showPlayingControls();

        /* Prevent screen lock. */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showPlayingControls() {
        pauseResumeButton.setText("PAUSE");
        sliderBackView.setVisibility(View.VISIBLE);
        sliderView.setVisibility(View.VISIBLE);
        resumeFrameLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads these back when savedInstanceState is not null.
        outState.putInt("video_current_position", videoView.getCurrentPosition());
        outState.putBoolean("video_is_playing", videoView.isPlaying());
    }

    /**
     * Uses -1 as an "unset" marker. For example, times 12.5, 3 and 8 return {3, 12.5}; an empty
     * list leaves both values at -1 and throws.
     */
    private double[] getMinAndMaxTimes(ArrayList<RedCircleFrame> keyframes) {
        double minTime = -1;
        double maxTime = -1;
        for (RedCircleFrame keyframe : keyframes) {
            double keyTime = keyframe.time;
            if (minTime < 0) {
                minTime = keyTime;
            } else {
                minTime = Math.min(keyTime, minTime);
            }
            if (maxTime < 0) {
                maxTime = keyTime;
            } else {
                maxTime = Math.max(keyTime, maxTime);
            }
        }
        if (minTime < 0 || maxTime < 0) {
            throw new RuntimeException("(getMinAndMaxTimes) negative times: " + minTime + ", " + maxTime);
        }
        return new double[]{minTime, maxTime};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only sets the flag, so the worker thread exits after its current sleep.
        progressUpdater.stop();
    }

    @Override
    public void onBackPressed() {
        // Stops the thread before the activity finishes; a second stop() from onDestroy just sets
        // the flag again.
        progressUpdater.stop();
        super.onBackPressed();
    }

    private class ProgressUpdater implements Runnable {
        /**
         * Atomic because the UI thread sets it and the worker thread reads it.
         */
        private AtomicBoolean stopFlag = new AtomicBoolean(false);
        private int intervalMs;

        /**
         * At 30 fps this gives 1000 / 30 = 33.3, truncated to 33 ms between ticks.
         */
        public ProgressUpdater(float fps) {
            /* Convert FPS to interval between frames in milliseconds. */
            this.intervalMs = (int)(1000f / fps);
        }

        public void stop() {
            stopFlag.set(true);
        }

        @Override
        public void run() {
            // The flag is checked once per iteration, so stopping can take up to one interval.
            while (!stopFlag.get()) {
                try {
                    if (sliderView != null && sliderBackView != null && videoView != null) {
                        /* Set slider progress. */
                        int posMs = videoView.getCurrentPosition();
                        // For example, 10000 ms of a 40000 ms video gives 0.25, which SliderView
                        // turns into a quarter of its track width.
                        float posRatio = (float)posMs / (float)durationMs;
                        sliderView.setPosition(posRatio);
                    }
                    if (redCircleView != null && videoView != null) {
                        /* Set RedCircleView playback state. */
                        int posMs = videoView.getCurrentPosition();
                        // The circles are updated with the raw position in milliseconds, not with
                        // a ratio.
                        redCircleView.updateForTime(posMs);
                    }
                } catch (IllegalStateException e) {
                    stop();
                    finish();
                }
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lets SliderBackView report a tap to the activity as a 0 to 1 fraction of the track width.
     */
    public interface SliderListener {
        void onPositionChanged(float positionRatio);
    }
}
