/*
 * Plays one test video, records the playback position of each tap on an overlay while it plays,
 * and drives the pause, resume and end-of-clip controls. The host activity must implement all
 * three listener interfaces. onAttach casts the host to each one, and through them the fragment
 * reports taps, completion, screen-on changes and navigation requests. Playback position, playing
 * state, completion and the flag count are saved, so that after recreation the user resumes where
 * they were.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;
import com.lanrizo.hptlibrary.auxiliary.RateAction;
import com.lanrizo.hptlibrary.auxiliary.VideoItem;

public class PlayVideoTestFragment extends Fragment {

    public interface NavigationListener {
        void nextVideo();
        void finishTest();
    }

    public interface ExitListener {
        void exit();
    }

    /**
     * Bookkeeping on the host side; keepScreenOn and allowScreenOff are paired with playVideo and
     * pauseVideo.
     */
    public interface TestEventListener {
        void recordClickTime(int videoId, int clickTimeInMilliseconds);
        void onVideoCompleted(int videoId);

        void keepScreenOn();
        void allowScreenOff();
    }

    private CustomVideoView videoView;

    // View that receives the flag clicks.
    private View frontAuxiliaryView;

    // Flags shown for the clicks during video playback.
    private FlagsView flagsView;

    // Shown while the video is paused.
    private FrameLayout resumeLayout;
    private TextView resumeTextView;

    // Pauses and resumes the video; moves to the next video once it is completed.
    private Button pauseResumeButton;

    // Final buttons that appear at the end of video playback.
    private LinearLayout endClipButtonsContainer;

    /**
     * Receives nextVideo and finishTest from the navigation buttons.
     */
    private NavigationListener navigationListener;
    /**
     * Receives exit from the exit button.
     */
    private ExitListener exitListener;
    /**
     * Set in onAttach and cleared in onDetach, so the callbacks can only be used while the
     * fragment is attached.
     */
    private TestEventListener playbackListener;
    private boolean playbackStarted = false;

    /**
     * Once true, taps are ignored, completion is not reported again and the pause button moves to
     * the next video.
     */
    private boolean videoCompleted;
    private VideoItem video;
    private RateAction uriSupplier;

    /**
     * The title is stored in the arguments and displayed as given; uriSupplier and video are read
     * back in onCreate.
     */
    public static PlayVideoTestFragment newInstance(RateAction uriSupplier, VideoItem video,
            String videoTitle) {
        Bundle args = new Bundle();
        args.putParcelable("uri_supplier", uriSupplier);
        args.putParcelable("video_object", video);
        args.putString("video_title", videoTitle);
        PlayVideoTestFragment fragment = new PlayVideoTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uriSupplier = getArguments().getParcelable("uri_supplier");
        video = getArguments().getParcelable("video_object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_play_video_test, container, false);

        frontAuxiliaryView = rootView.findViewById(R.id.front_auxiliary_view);
        flagsView = (FlagsView) rootView.findViewById(R.id.flags_view);
        pauseResumeButton = (Button) rootView.findViewById(R.id.pause_resume_button);
        resumeLayout = (FrameLayout) rootView.findViewById(R.id.resume_framelayout);
        resumeTextView = (TextView) rootView.findViewById(R.id.resume_textview);
        endClipButtonsContainer = (LinearLayout) rootView.findViewById
                (R.id.end_clip_buttons_container);

        TextView videoNumberTextView = (TextView) rootView.findViewById(R.id.video_number_textview);
        String videoTitle = getArguments().getString("video_title");
        videoNumberTextView.setText(videoTitle);

        videoView = (CustomVideoView) rootView.findViewById(R.id.test_videoview);
        // use the uri if there is one
        Uri videoUriSD = uriSupplier.getUri(getActivity(), video.getFileName());
        if (videoUriSD != null) videoView.setVideoURI(videoUriSD);
        else {
            // otherwise fall back to an asset file descriptor
            AssetFileDescriptor afd = uriSupplier.getAssetFileDescriptor(getActivity(),
                    video.getFileName());
            // With neither source the video cannot play, and view creation fails.
            if (afd != null) videoView.setAssetFileDescriptor(afd);
            else throw new RuntimeException
                    ("PlayVideoTestFragment: no uri and no afd");
        }
        // A fresh view starts playing at once, which also asks the host to keep the screen on. The
        // listeners are already set because onAttach runs before onCreateView.
        if (savedInstanceState == null) {
            videoCompleted = false;
            playVideo();
        }
        else {
            videoCompleted = savedInstanceState.getBoolean("video_was_completed");
            // A completed clip only restores the end-of-clip controls; the video is neither sought
            // nor played.
            if (videoCompleted) {
                showCompletedState();
                playbackListener.allowScreenOff();
            }
            else {
                int currentPosition = savedInstanceState.getInt("video_current_position");
                // The position is restored before play or pause, so playback resumes from the
                // saved millisecond.
                videoView.seekTo(currentPosition);
                boolean isPlaying = savedInstanceState.getBoolean("video_is_playing");
                if (isPlaying) playVideo();
                else pauseVideo();
                int numberOfClickedFlags = savedInstanceState.getInt("number_of_clicked_flags");
                // Restores how many flags were shown, so the markers match the taps the activity
                // already holds.
                flagsView.setNumberOfFlagsToShow(numberOfClickedFlags);
            }
        }

        frontAuxiliaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps count only while the clip is actually playing and not finished. The value
                // passed is the playback position in milliseconds, which computeStars converts to
                // seconds.
                if (!videoCompleted && videoView.isPlaying()) {
                    int currentPosition = videoView.getCurrentPosition();
                    int videoId = video.getId();
                    playbackListener.recordClickTime(videoId, currentPosition);
                    flagsView.addFlag();
                }
            }
        });

        videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // The guard reports completion to the host at most once per fragment instance,
                // including after a restore where videoCompleted is already true.
                if (!videoCompleted) {
                    videoCompleted = true;
                    int videoId = video.getId();
                    playbackListener.onVideoCompleted(videoId);
                    showCompletedState();
                    playbackListener.allowScreenOff();
                }
            }

            @Override
            public void onPrepared(MediaPlayer mp) {}

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors are only logged, with the title and the two codes; returning false
                // reports them as not handled.
                AppUtils.appendLog(getActivity(), "[PlayVideoTestFragment] MediaPlayer error:"
                        + " title=" + videoTitle + "; what=" + what + "; extra=" + extra);
                return false;
            }
        }); // end of setMediaPlayListener

        pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion the same button means "Next video", matching the label set in
                // showCompletedState.
                if (videoCompleted) {
                    navigationListener.nextVideo();
                    playbackListener.allowScreenOff();
                } else {
                    if (videoView.isPlaying()) pauseVideo();
                    else playVideo();
                }
            }
        });

        resumeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });

        Button exitButton = (Button) rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitListener.exit();
            }
        });

        TextView finishTestTextView = (TextView) rootView.findViewById(R.id.finish_test_textview);
        finishTestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationListener.finishTest();
            }
        });

        TextView nextVideoTextView = (TextView) rootView.findViewById(R.id.next_video_textview);
        nextVideoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationListener.nextVideo();
            }
        });

        return rootView;
    }

    /**
     * Pausing and playing always change the host's screen flag along with the controls, so the
     * screen may sleep only while paused or finished.
     */
    private void pauseVideo() {
        videoView.pause();
        showPausedState();
        playbackListener.allowScreenOff();
    }

    private void showPausedState() {
        pauseResumeButton.setText("RESUME");
        flagsView.setVisibility(View.INVISIBLE);
        resumeLayout.setVisibility(View.VISIBLE);
    }

    private void playVideo() {
        videoView.start();
        showPlayingState();
        playbackListener.keepScreenOn();
    }

    private void showPlayingState() {
        pauseResumeButton.setText("PAUSE");
        flagsView.setVisibility(View.VISIBLE);
        resumeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the flags and the paused overlay and reveals the end-of-clip buttons; it does not stop
     * the video view.
     */
    public void showCompletedState() {
        flagsView.setVisibility(View.INVISIBLE);
        resumeLayout.setVisibility(View.INVISIBLE);
        endClipButtonsContainer.setVisibility(View.VISIBLE);
        pauseResumeButton.setText("Next video");
    }

    /**
     * These four values are exactly what onCreateView reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("video_current_position", videoView.getCurrentPosition());
        outState.putBoolean("video_is_playing", videoView.isPlaying());
        outState.putBoolean("video_was_completed", videoCompleted);
        outState.putInt("number_of_clicked_flags", flagsView.getNumberOfFlagsToShow());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The casts throw ClassCastException if the host activity lacks any of the three
        // interfaces.
        if (context instanceof Activity) {
            playbackListener = (TestEventListener) context;
            navigationListener = (NavigationListener) context;
            exitListener = (ExitListener) context;
        }
    }

    /**
     * Clearing the references means any callback arriving after detach would reach null listeners.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        playbackListener = null;
        navigationListener = null;
        exitListener = null;
    }

}
