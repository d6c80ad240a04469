/*
 * Backs a list of case studies with two row layouts, one for locked entries and one for unlocked
 * ones, chosen by getItemViewType and matched in onCreateViewHolder and onBindViewHolder. Unlocked
 * rows show a title taken from the position, a selection mark and up to five stars counted from
 * question marks, while locked rows show only the title. Selection is kept as a list of case study
 * ids that toggleSelection flips and that callers can read or replace.
 */
package com.lanrizo.theorytest.case_studies;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.AppResourceIds;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class CaseStudyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<CaseStudy> caseStudies;
    /**
     * Holds ids rather than positions, so a selection stays with its case study; the getter and
     * setter share this list by reference.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();

    public CaseStudyListAdapter(Context context, List<CaseStudy> caseStudies) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.caseStudies = caseStudies;
    }

    @Override
    public int getItemCount() {
        return caseStudies.size();
    }

    public Object getItem(int pos) {
        return caseStudies.get(pos);
    }

    @Override
    public int getItemViewType(int position) {
        // A locked study gives type 1 and an unlocked one gives type 0; the switches in create and
        // bind rely on these two values.
        CaseStudy caseStudy = (CaseStudy) getItem(position);
        if (caseStudy.isLocked())
            return 1;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types 0 and 1 are produced, so a null holder never comes back here.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case 0:
                view = inflater.inflate(AppResourceIds.LayoutRes.item_case_study_unlocked, parent, false);
                viewHolder = new UnlockedViewHolder(view);
                break;
            case 1:
                view = inflater.inflate(AppResourceIds.LayoutRes.item_case_study_locked, parent, false);
                viewHolder = new LockedViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CaseStudy caseStudy = caseStudies.get(position);
        switch (holder.getItemViewType()) {
            case 0:
                UnlockedViewHolder unlockedHolder = (UnlockedViewHolder) holder;
                // Selection is found by id, so the mark stays correct after rows are recycled.
                boolean selected = selectedIds.contains(caseStudy.getId());
                if (selected)
                    unlockedHolder.selectedIcon.setVisibility(View.VISIBLE);
                else
                    unlockedHolder.selectedIcon.setVisibility(View.INVISIBLE);

                // The title number is the row position plus one, not the case study id.
                unlockedHolder.titleText.setText("Case Study " + (position + 1));

                // One star per question with a positive mark; up to five stars are shown, so a
                // sixth passed question adds nothing.
                int stars = 0;
                for (CaseStudyQuestion question : caseStudy.getQuestions())
                    if (question.getMarks() > 0)
                        stars++;
                if (stars >= 1)
                    unlockedHolder.star1.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_on_mtrl_alpha);
                else
                    unlockedHolder.star1.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_off_mtrl_alpha);
                if (stars >= 2)
                    unlockedHolder.star2.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_on_mtrl_alpha);
                else
                    unlockedHolder.star2.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_off_mtrl_alpha);
                if (stars >= 3)
                    unlockedHolder.star3.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_on_mtrl_alpha);
                else
                    unlockedHolder.star3.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_off_mtrl_alpha);
                if (stars >= 4)
                    unlockedHolder.star4.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_on_mtrl_alpha);
                else
                    unlockedHolder.star4.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_off_mtrl_alpha);
                if (stars >= 5)
                    unlockedHolder.star5.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_on_mtrl_alpha);
                else
                    unlockedHolder.star5.setImageResource(AppResourceIds.DrawableRes.abc_btn_rating_star_off_mtrl_alpha);
                break;
            case 1:
                LockedViewHolder lockedHolder = (LockedViewHolder) holder;
                lockedHolder.titleText.setText("Case Study " + (position + 1));
                break;
        }

    }

    public void toggleSelection(View layout, int pos) {
        CaseStudy caseStudy = caseStudies.get(pos);
        String id = caseStudy.getId();
        // Selecting and deselecting both rebind only this row; a locked row's id can be added too,
        // but its layout shows no mark.
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
            notifyItemChanged(pos);
        } else {
            selectedIds.add(id);
            notifyItemChanged(pos);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(ArrayList<String> selectedIds) {
        // Nothing is notified here, so rows already on screen show the new selection only after
        // they are next bound.
        this.selectedIds = selectedIds;
    }

}
