/*
 * Plays an introduction video obtained from the RateAction passed in the launching intent, and
 * closes itself when playback completes. onCreate reads the analytics setting and applies the
 * night or regular theme. It then asks the supplier for a URI and, only if there is none, for an
 * asset file descriptor. The position stored in onSaveInstanceState is read back when the activity
 * is recreated, so playback resumes where it stopped. onResume reports the screen to Firebase
 * Analytics when the setting allows, and appends a log entry.
 */
package com.lanrizo.hptlibrary.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.lanrizo.hptlibrary.auxiliary.RateAction;
import com.google.firebase.analytics.FirebaseAnalytics;

public class PlayIntroductionActivity extends AppCompatActivity {

    private CustomVideoView videoView;
    private boolean analyticsEnabled;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Builds the launch intent. The supplier is stored as a Parcelable extra, and onCreate reads
     * it back under the same "uri_supplier" key.
     */
    public static Intent createIntent(Context context, RateAction uriSupplier) {
        final Intent intent = new Intent(context, PlayIntroductionActivity.class);
        intent.putExtra("uri_supplier", uriSupplier);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        SharedPreferences preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Defaults to true, so analytics stays on until the setting is stored as false.
        // mFirebaseAnalytics stays null when analytics is off, and onResume checks this same flag
        // before using it.
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        // The theme is set before setContentView so that the inflated layout takes its colours
        // from it.
        if (AppUtils.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppUtils.getThemeResId(this));
        }

        setContentView(R.layout.activity_play_introduction);
        // Keeps the screen from dimming or locking while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoView = (CustomVideoView) this.findViewById(R.id.introduction_videoview);

        RateAction uriSupplier = getIntent().getExtras().getParcelable("uri_supplier");
        Uri uri = uriSupplier.getUri(this, "intr");
        AssetFileDescriptor afd = null;
        // A URI takes priority, and the descriptor is requested only when no URI is available.
        // Having neither aborts creation with a runtime exception.
        if (uri == null) {
            afd = uriSupplier.getAssetFileDescriptor(this, "intr");
        }

        if (uri != null) {
            videoView.setVideoURI(uri);
        } else if (afd != null){
            videoView.setAssetFileDescriptor(afd);
        } else {
            throw new RuntimeException("PlayIntroductionActivity: no uri and no afd");
        }

        // Only completion and errors do anything. Completion finishes the activity, and errors are
        // written to the app log with their what and extra codes. The prepared and info callbacks
        // do nothing.
        videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the video finishes, close this activity.
                finish();
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppUtils.appendLog(PlayIntroductionActivity.this,"[PlayIntroductionActivity] MediaPlayer error: what=" + what + "; extra=" + extra);
                return false;
            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        // Start playing the video.
        if (savedInstanceState == null) {
            videoView.start();
        } else {
            // If the Android system destroys this Activity, move back to the last position.
            // This can happen e.g. when the screen orientation changes.
            int position = savedInstanceState.getInt("video_current_position");
            videoView.seekTo(position);
            videoView.start();
        }
    }

    /**
     * Save/store the current state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the current playback position under the key that onCreate reads when the activity
        // is recreated.
        super.onSaveInstanceState(savedInstanceState);

        // Store the position of the video that is playing.
        savedInstanceState.putInt("video_current_position", videoView.getCurrentPosition());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (analyticsEnabled) {
            mFirebaseAnalytics.setCurrentScreen(this, "Video Introduction", getClass().getSimpleName());
        }
        AppUtils.appendLog(this,"Video Introduction");
    }

}
