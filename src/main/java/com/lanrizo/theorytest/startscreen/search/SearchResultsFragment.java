/*
 * Lists the questions that match a search query and opens the review screen when one is tapped.
 * onCreateView picks the question set from preferences and prepares the list. showResults then
 * runs the search, installs an adapter with topic names, and registers a tap handler. The handler
 * turns the whole result list into where and order-by clauses and passes the tapped position to
 * ReviseSearchResultsActivity. onPrepareOptionsMenu hides unrelated menu items and keeps the
 * search action expanded.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;

/**
 * Stays empty until showResults is called from outside. Each search query then brings new results.
 */
public class SearchResultsFragment extends Fragment {

    private RecyclerView recyclerView;

    private TheoryDatabase database;

    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;

    public static SearchResultsFragment newInstance() {
        return new SearchResultsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences preferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        // Firebase analytics
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        View view = inflater.inflate(AppResourceIds.LayoutRes.fragment_search_results, container, false);

        boolean arePrimaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
        // The same preference key is read by ReviseSearchResultsActivity, so both screens query
        // the same question set.
        database = arePrimaryCategoriesChosen ? new TheoryDatabase(getActivity(), true) : new TheoryDatabase(getActivity(), false);

        recyclerView = (RecyclerView) view.findViewById(AppResourceIds.IdRes.search_results_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    /**
     * Relies on database and recyclerView from onCreateView, so it must run after the view exists.
     * Each call installs a new adapter for the new query.
     */
    public void showResults(final String query) {
        final List<Question> questions = database.searchQuestions(query);
        HashMap<Long, String> topicsMap = database.topicNames();
        SearchResultsAdapter searchResultsAdapter = new SearchResultsAdapter(getActivity(), query, questions, topicsMap);
        recyclerView.setAdapter(searchResultsAdapter);

        ItemClickSupport.from(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Create SQL where and order by clauses
                String whereClause = QuestionsActivity.buildWhereClause(questions);
                String orderByClause = QuestionsActivity.buildOrderByClause(questions);

                // The adapter position is passed as the start page, so the review screen opens on
                // the row that was tapped.
                Intent intent = ReviseSearchResultsActivity.createIntent(getActivity(), whereClause, orderByClause, position);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics start
        if (analyticsEnabled) {
            analytics.setCurrentScreen(getActivity(), "Search View", getClass().getSimpleName());
        }
        AppHelper.appendLog(getActivity(), "Search View");
        // Analytics end
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onPrepareOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(AppResourceIds.IdRes.info_item).setVisible(false);

        MenuItem item = menu.findItem(AppResourceIds.IdRes.action_search);
        // The menu is prepared many times, so the search view is expanded only when it is still
        // collapsed.
        if (!item.isActionViewExpanded()) {
            item.expandActionView();
        }

        menu.findItem(AppResourceIds.IdRes.learning_curve_menu_item).setVisible(false);

        menu.findItem(AppResourceIds.IdRes.case_studies_info_item).setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }
}
