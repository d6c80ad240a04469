/*
 * Builds the mock test start screen: a graph and a list of past attempts, a start button, and a
 * full-version prompt shown while some categories are locked. onAttach casts the host activity to
 * two callback interfaces. onCreateView reads preferences, creates the database helper and wires
 * the views. onResume reloads the attempts every time the fragment resumes, so the graph, the list
 * and the prompt are refreshed after a test. When there are no attempts, the graph shows a fixed
 * sample series, either dimmed or with an overlay view shown over it.
 */
package com.lanrizo.theorytest.mocktest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TestAttempt;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.StartScreenListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class MockTestFragment extends Fragment {

    /**
     * Host callbacks cast in onAttach and cleared in onDetach; code that uses them assumes the
     * fragment is attached.
     */
    private StartScreenListener startScreenListener;
    private PracticeFragment.PracticeTutorialHost practiceListener;
    /**
     * Created in onCreateView, using the primary-category choice read from preferences.
     */
    private TheoryDatabase repository;
    private List<TestAttempt> results;
    private View noResultsView;
    private TextView noResultsText;
    private CustomGraph resultsGraph;
    private RecyclerView resultsRecycler;
    private FirebaseAnalytics analytics;
    private FrameLayout fullVersionFrame;
    private TextView fullVersionText;
    /**
     * Read once in onCreateView; analytics is only created when this is true, so every use is
     * guarded by it.
     */
    private boolean analyticsEnabled;


    public static MockTestFragment newInstance() {
        return new MockTestFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        startScreenListener.setScreenTitle("Mock Test", false);

        // Results are read again on each resume, not cached from an earlier one.
        results = repository.listMockTestLogs();
        updateGraph();
        updateNoResultsText();

        // With no results no adapter is set, and any adapter set on an earlier resume stays in
        // place.
        if (results.size() > 0) {
            // A new adapter is built on each resume, which starts its score animation again.
            RecyclerView.Adapter adapter = new MockTestResultsAdapter(getActivity(), results);
            // Apply the adapter
            resultsRecycler.setAdapter(adapter);
        }

        // The full-version frame is hidden only when every category is unlocked.
        int totalCategories = repository.categoryCount();
        int unlockedCategories = repository.unlockedCategoryCount();

        // Show full version text if at least one category is locked
        fullVersionFrame.setVisibility(totalCategories == unlockedCategories ?
                View.GONE : View.VISIBLE);

        // Guarded because analytics stays null when analytics is disabled.
        if(analyticsEnabled) analytics.setCurrentScreen(getActivity(), "Mock Start", this.getClass().getSimpleName());
        AppHelper.appendLog(getActivity(), "Mock Start");
    }

    /**
     * Fills the graph from results in reverse list order: for results r0, r1, r2 the chart gets
     * {r2, r1, r0}, after CustomGraph's leading zero.
     */
    private void updateGraph() {

        if (results.size() > 0) {
            int[] chartValues = new int[results.size()];
            for (int i = results.size() - 1; i >= 0; i--) {
                // Convert real to int
                chartValues[results.size() - i - 1] = (int) results.get(i).getResult();
            }
            resultsGraph.setChartData(chartValues);
            // setDimmed also invalidates, which makes the graph redraw with the new data.
            resultsGraph.setDimmed(false);
            noResultsView.setVisibility(View.GONE);
        } else {
            // A fixed sample series stands in for the chart when there are no attempts.
            resultsGraph.setChartData(new int[]{15, 25, 26, 48, 55, 49, 75, 78, 99});

            // If default light theme with light mode on then apply dimmed graph
            if (AppHelper.isDefaultTheme(getActivity()) && !AppHelper.isNightModeOn(getActivity())) {
                resultsGraph.setDimmed(true);
            } else {
                // Fade the area below graph
                noResultsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateNoResultsText() {
        if (results.size() > 0) {
            noResultsText.setVisibility(View.GONE);
        } else {
            noResultsText.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both flags default to true when the "app_settings" file has no value for them.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean arePrimaryCatsChosen = sharedPreferences.getBoolean("are_primary_categories_chosen", true);
        analyticsEnabled = sharedPreferences.getBoolean("analytics_enabled_current_value", true);
        if(analyticsEnabled) analytics = FirebaseAnalytics.getInstance(getActivity());
        repository = new TheoryDatabase(getActivity(), arePrimaryCatsChosen);
        View rootView = inflater.inflate(R.layout.fragment_start_mock_test, container , false);

        resultsGraph = rootView.findViewById(R.id.mock_test_results_graph);
        noResultsText = rootView.findViewById(R.id.no_results_yet_textview);
        noResultsView = rootView.findViewById(R.id.no_results_view);
        resultsRecycler = rootView.findViewById(R.id.mock_test_results_recyclerview);
        // Set a layout manager
        resultsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        TextView startTextView = rootView.findViewById(R.id.start_textview);
        startTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the mock test activity.
                Intent intent = MockTestActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });
        fullVersionFrame = rootView.findViewById(R.id.full_version_framelayout);
        fullVersionText = rootView.findViewById(R.id.full_version_textview);
        fullVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locked-content prompt is handled by the host activity.
                practiceListener.onPracticeBlocked();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts only when the context is an Activity; an activity that lacks either interface
        // throws ClassCastException here.
        if (context instanceof Activity) {
            startScreenListener = (StartScreenListener) context;
            practiceListener = (PracticeFragment.PracticeTutorialHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        startScreenListener = null;
        practiceListener = null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides three shared menu items and has the host disable the toolbar while this screen is
        // shown.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        startScreenListener.setToolbarEnabled(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the info item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.info_item) {
            AppHelper.createMockTestInfoDialog(getActivity()).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
