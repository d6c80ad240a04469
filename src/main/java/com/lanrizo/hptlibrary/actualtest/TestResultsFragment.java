/*
 * Lists the videos of the finished test with the scores just saved, in the order given by the host,
 * and totals them. A tap on a row asks the host to review that video. A passed test counts towards
 * the rate prompt that VideoListFragment shows when the user is back on the grid.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.RateAction;
import com.lanrizo.hptlibrary.auxiliary.VideoItem;
import com.lanrizo.hptlibrary.db.HptDatabaseHelper;

import java.util.List;

public class TestResultsFragment extends Fragment {

    public interface ReviewListener {
        void reviewVideo(int videoId);
    }

    private ReviewListener reviewListener;
    private List<VideoItem> videos;
    private int totalScore;

    /**
     * selection and orderBy are the WHERE clause and ORDER BY expression of the videos to list.
     */
    public static TestResultsFragment newInstance(RateAction rateAction, String selection, String orderBy) {
        Bundle args = new Bundle();
        args.putString("selection", selection);
        args.putString("order_by", orderBy);
        TestResultsFragment fragment = new TestResultsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videos = new HptDatabaseHelper(getActivity()).queryVideos(getArguments().getString("selection"),
                null, getArguments().getString("order_by"), null);
        for (VideoItem video : videos) {
            totalScore += video.getStars();
        }
        // Counted once per test, not again when the fragment is recreated.
        if (savedInstanceState == null && isPassed()) {
            SharedPreferences preferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            preferences.edit()
                    .putInt("passed_count", preferences.getInt("passed_count", 0) + 1)
                    .putBoolean("passed_test_in_current_session", true)
                    .apply();
        }
    }

    /**
     * The pass mark of the real test is 44 of 75 points (5 per hazard); it is scaled to the number
     * of videos taken.
     */
    private boolean isPassed() {
        return !videos.isEmpty() && totalScore * 75 >= 44 * 5 * videos.size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_results, container, false);
        TextView summaryTextView = (TextView) rootView.findViewById(R.id.results_summary_textview);
        summaryTextView.setText("You scored " + totalScore + " out of " + (5 * videos.size())
                + (isPassed() ? ": passed" : ": not passed"));

        LinearLayout resultsContainer = (LinearLayout) rootView.findViewById(R.id.results_container);
        for (int i = 0; i < videos.size(); i++) {
            final VideoItem video = videos.get(i);
            View row = inflater.inflate(R.layout.item_test_result, resultsContainer, false);
            int thumbnailId = getResources().getIdentifier(video.getThumbnail(), "drawable", getActivity().getPackageName());
            ((ImageView) row.findViewById(R.id.result_thumbnail_imageview)).setImageResource(thumbnailId);
            ((TextView) row.findViewById(R.id.result_title_textview)).setText("Video " + (i + 1) + " (no. " + video.getNumber() + ")");
            ((TextView) row.findViewById(R.id.result_score_textview)).setText("Score: " + video.getStars() + " of 5");
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reviewListener.reviewVideo(video.getId());
                }
            });
            resultsContainer.addView(row);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        reviewListener = (ReviewListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        reviewListener = null;
    }
}
