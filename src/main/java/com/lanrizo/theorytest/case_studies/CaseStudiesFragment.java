package com.lanrizo.theorytest.case_studies;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.StartScreenListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen for case studies: the list, where a tap selects an unlocked case study or leads a
 * locked one to the full version, and the start of a test with the selection in pick order. The
 * host activity must implement both StartScreenListener and PracticeTutorialHost.
 */
public class CaseStudiesFragment extends Fragment {

    private StartScreenListener startScreenListener;
    private PracticeFragment.PracticeTutorialHost practiceListener;
    private TheoryDatabase repository;
    private RecyclerView recyclerView;
    private CaseStudyListAdapter adapter;
    private List<CaseStudy> caseStudies;

    public static CaseStudiesFragment newInstance() {
        return new CaseStudiesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean arePrimaryCatsChosen = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("are_primary_categories_chosen", true);
        repository = new TheoryDatabase(getActivity(), arePrimaryCatsChosen);
        View rootView = inflater.inflate(R.layout.fragment_case_studies, container, false);

        recyclerView = rootView.findViewById(R.id.case_studies_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport.from(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view) {
                if (caseStudies.get(position).isLocked())
                    practiceListener.onPracticeBlocked();
                else
                    adapter.toggleSelection(view, position);
            }
        });

        rootView.findViewById(R.id.start_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<CaseStudy> selected = new ArrayList<>();
                for (String id : adapter.getSelectedIds())
                    for (CaseStudy caseStudy : caseStudies)
                        if (caseStudy.getId().equals(id))
                            selected.add(caseStudy);
                // The test screen cannot run without questions, so nothing starts until one is picked.
                if (selected.isEmpty())
                    Toast.makeText(getActivity(), "Select a case study first", Toast.LENGTH_SHORT).show();
                else
                    startActivity(CaseStudiesQuestionsActivity.newIntent(getActivity(), selected));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        startScreenListener.setScreenTitle(getString(R.string.case_studies_item), false);

        // Reloaded on every resume so the stars show the marks of a test just taken; the selection
        // is kept.
        caseStudies = repository.listCaseStudies();
        ArrayList<String> selectedIds = adapter == null ? new ArrayList<String>() : adapter.getSelectedIds();
        adapter = new CaseStudyListAdapter(getActivity(), caseStudies);
        adapter.setSelectedIds(selectedIds);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.info_item).setVisible(false);
        startScreenListener.setToolbarEnabled(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.case_studies_info_item) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Case Studies info")
                    .setMessage(R.string.case_studies_help_string)
                    .setNegativeButton("Cancel", null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
