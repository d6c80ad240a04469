/*
 * Feeds the practice screen list and tracks which of its rows the user has selected. The rows are
 * an optional feedback-request row, then the flagged-questions row, then one row per category. The
 * constructor fixes that order once through buildItems. getItemViewType maps each item to a type
 * from 0 to 4, onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills
 * it. One 1.5-second animator, started in the constructor, drives the progress display of every
 * category row bound while it runs; rows bound later show final values at once. onItemClick
 * toggles ids in selectedIds, where -1 stands for the flagged row, and onRequestClosed removes the
 * feedback row and records that in preferences.
 */
package com.lanrizo.theorytest.practice;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lanrizo.theorytest.AppResourceIds.ColorRes;
import com.lanrizo.theorytest.AppResourceIds.DrawableRes;
import com.lanrizo.theorytest.AppResourceIds.LayoutRes;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.practice.list.CategoryItem;
import com.lanrizo.theorytest.practice.list.FlaggedQuestionsItem;
import com.lanrizo.theorytest.practice.list.FlaggedQuestionsViewHolder;
import com.lanrizo.theorytest.practice.list.FullProgressViewHolder;
import com.lanrizo.theorytest.practice.list.LockedCategoryViewHolder;
import com.lanrizo.theorytest.practice.list.PartialProgressViewHolder;
import com.lanrizo.theorytest.practice.list.PracticeListItem;

import java.util.ArrayList;
import java.util.List;

public class PracticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RequestForFeedbackView.RequestCloseListener {

    private AppCompatActivity activity;

    /**
     * Holds mixed types: a plain Object placeholder for the feedback row, the flagged item, and
     * the CategoryItems, in display order.
     */
    private List<Object> items;

    private LayoutInflater inflater;

    private FlaggedQuestionsItem flaggedItem;

    private List<CategoryItem> categories;

    /**
     * Shared by all category rows; bindings add update listeners to it only while it is still
     * running.
     */
    private ValueAnimator progressAnimator;

    /**
     * Ids of the selected rows, with -1 for the flagged-questions row; setSelectedIds replaces the
     * list without notifying, so rows already on screen keep their old highlighting until they are
     * rebound.
     */
    private List<Long> selectedIds;

    private boolean showFeedbackRequest;

    public PracticeAdapter(AppCompatActivity activity, FlaggedQuestionsItem flaggedQuestionsItem, List<CategoryItem> categories, boolean showFeedbackRequest) {
        this.items = new ArrayList<>();
        this.selectedIds = new ArrayList<>();

        this.activity = activity;

        this.inflater = LayoutInflater.from(this.activity);

        this.flaggedItem = flaggedQuestionsItem;

        this.categories = categories;

        this.showFeedbackRequest = showFeedbackRequest;

        // The items are built before any view asks for the count, so getItemCount is correct from
        // the start.
        buildItems();

        // Animates from 0 to 1 over 1500 ms and starts immediately, so rows bound during the first
        // layout usually find it running.
        progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.start();
    }

    private void buildItems() {
        // The feedback placeholder goes first at index 0; onRequestClosed removes index 0 and
        // depends on this order.
        if (showFeedbackRequest) {
            items.add(new Object());
        }
        items.add(this.flaggedItem);

        for (CategoryItem categoryItem : this.categories) {
            items.add(categoryItem);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Type order: locked categories return 3 before progress is checked, so a locked category at
     * 100 is still 3. An unlocked category at 100 returns 1 and one at 60 returns 2; the flagged
     * item returns 0 and the placeholder returns 4.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof CategoryItem) {
            CategoryItem categoryItem = (CategoryItem) item;
            if (categoryItem.isLocked()) {
                return 3;
            }

            if (categoryItem.getCorrect() == 100) {
                return 1;
            }

            return 2;
        }

        if (item instanceof FlaggedQuestionsItem) {
            return 0;
        }

        return 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        View view;
        // The cases match the types returned by getItemViewType, one layout and holder class for
        // each.
        switch (viewType) {
            case 0: {
                view = inflater.inflate(LayoutRes.item_flagged_questions_container, parent, false);
                viewHolder = new FlaggedQuestionsViewHolder(view);
                break;
            }
            case 1: {
                view = inflater.inflate(LayoutRes.item_unlocked_full_progress_category, parent, false);
                viewHolder = new FullProgressViewHolder(view);
                break;
            }
            case 2: {
                view = inflater.inflate(LayoutRes.item_unlocked_partial_progress_category, parent, false);
                viewHolder = new PartialProgressViewHolder(view);
                break;
            }
            case 3: {
                view = inflater.inflate(LayoutRes.item_locked_category, parent, false);
                viewHolder = new LockedCategoryViewHolder(view);
                break;
            }
            case 4: {
                view = inflater.inflate(LayoutRes.item_request_for_feedback, parent, false);
                viewHolder = new RequestForFeedbackViewHolder(view);
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Stays null for the feedback placeholder, which is not a PracticeListItem; only case 4
        // sees that row and it does not use the item.
        PracticeListItem practiceListItem = null;
        if (items.get(position) instanceof PracticeListItem) {
            practiceListItem = (PracticeListItem) items.get(position);
        }

        switch (holder.getItemViewType()) {
            case 0: {
                final FlaggedQuestionsViewHolder flaggedViewHolder = (FlaggedQuestionsViewHolder) holder;

                // The flagged questions entry is tracked in the selection under the id -1
                if (selectedIds.contains((long)-1)) {
                    flaggedViewHolder.selectableLayout.setBackgroundColor(AppHelper.getThemeColor(activity, ColorRes.mainBackground));
                }
                else {
                    // setBackground exists only from API 16 (Jelly Bean), so older devices clear
                    // the background through the deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        flaggedViewHolder.selectableLayout.setBackgroundDrawable(null);
                    } else {
                        flaggedViewHolder.selectableLayout.setBackground(null);
                    }
                }

                final int flaggedQuestionsCount = ((FlaggedQuestionsItem)practiceListItem).getCount();
                flaggedViewHolder.numberView.setText(String.valueOf(flaggedQuestionsCount));

                // With no flagged questions the badge background is removed, leaving only the
                // count; a positive count puts it back on a recycled holder.
                if (flaggedQuestionsCount <= 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        flaggedViewHolder.numberView.setBackgroundDrawable(null);
                    } else {
                        flaggedViewHolder.numberView.setBackground(null);
                    }
                } else {
                    flaggedViewHolder.numberView.setBackgroundResource(DrawableRes.flagged_count_badge);
                }
                break;
            }
            case 1: {
                final FullProgressViewHolder fullProgressViewHolder = (FullProgressViewHolder)holder;
                final CategoryItem categoryItem = (CategoryItem)practiceListItem;

                // The subtitle is looked up as a drawable resource name; getIdentifier returns 0
                // when no drawable has that name.
                int categoryIcon = activity.getResources().getIdentifier(practiceListItem.getSubtitle(), "drawable", activity.getPackageName());
                fullProgressViewHolder.iconImageView.setImageResource(categoryIcon);

                // Both branches set the background and tint, because a recycled holder may still
                // show the state of the row it last displayed.
                if (selectedIds.contains(categoryItem.getId())) {
                    fullProgressViewHolder.selectableLayout.setBackgroundColor(AppHelper.getThemeColor(activity, ColorRes.mainBackground));
                    fullProgressViewHolder.iconImageView.setColorFilter(AppHelper.getThemeColor(activity, ColorRes.practiceImageSelectedColor));
                }
                else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        fullProgressViewHolder.selectableLayout.setBackgroundDrawable(null);
                    } else {
                        fullProgressViewHolder.selectableLayout.setBackground(null);
                    }
                    fullProgressViewHolder.iconImageView.setColorFilter(AppHelper.getThemeColor(activity, ColorRes.practiceImageColor));
                }

                fullProgressViewHolder.nameView.setText(practiceListItem.getTitle() + " (" + categoryItem.getAnswered() + ")");

                // While the animator runs, each frame sets the radius to value × max radius and
                // the text to value × 100; at value 0.5 with a max radius of 40 that gives radius
                // 20 and "50%".
                if (progressAnimator.isRunning()) {
                    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float) animation.getAnimatedValue();
                            int currentRadius = (int)(value * fullProgressViewHolder.progressCircle.getMaxRadius());

                            int progress = (int)((Float) animation.getAnimatedValue() * 100);
                            fullProgressViewHolder.progressCircle.setRadius(currentRadius);
                            fullProgressViewHolder.progressTextView.setText(progress + "%");
                        }
                    });
                }
                else {
                    // Once the animation has finished, a full-progress row is drawn complete
                    // without animating.
                    fullProgressViewHolder.progressCircle.setRadius(fullProgressViewHolder.progressCircle.getMaxRadius());
                    fullProgressViewHolder.progressTextView.setText(100 + "%");
                }
                break;
            }
            case 2: {
                final PartialProgressViewHolder partialProgressViewHolder = (PartialProgressViewHolder)holder;
                final CategoryItem categoryItem = (CategoryItem)practiceListItem;
                // getCorrect is treated as a percentage: it sets the bar and the label, and 100
                // routes a row to type 1 instead of this case.
                final int progress = categoryItem.getCorrect();

                int categoryIcon = activity.getResources().getIdentifier(practiceListItem.getSubtitle(), "drawable", activity.getPackageName());
                partialProgressViewHolder.iconImageView.setImageResource(categoryIcon);

                if (selectedIds.contains(categoryItem.getId())) {
                    partialProgressViewHolder.selectableLayout.setBackgroundColor(AppHelper.getThemeColor(activity, ColorRes.mainBackground));
                    partialProgressViewHolder.iconImageView.setColorFilter(AppHelper.getThemeColor(activity, ColorRes.practiceImageSelectedColor));
                }
                else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        partialProgressViewHolder.selectableLayout.setBackgroundDrawable(null);
                    } else {
                        partialProgressViewHolder.selectableLayout.setBackground(null);
                    }
                    partialProgressViewHolder.iconImageView.setColorFilter(AppHelper.getThemeColor(activity, ColorRes.practiceImageColor));
                }

                partialProgressViewHolder.nameView.setText(practiceListItem.getTitle() + " (" + categoryItem.getAnswered() + ")");

                if (progressAnimator.isRunning()) {
                    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float) animation.getAnimatedValue();
                            // Scales the target by the animated fraction; with a target of 60 at
                            // value 0.5 this draws 30 and "30%".
                            int currentProgress = (int) (value * progress);
                            partialProgressViewHolder.progressBar.setProgress(currentProgress);
                            partialProgressViewHolder.progressTextView.setText(currentProgress + "%");
                        }
                    });
                } else {
                    partialProgressViewHolder.progressBar.setProgress(progress);
                    partialProgressViewHolder.progressTextView.setText(progress + "%");
                }
                break;
            }
            case 3: {
                // Locked rows get no selection highlight; onItemClick also ignores locked
                // categories, so they never enter selectedIds.
                final CategoryItem categoryItem = (CategoryItem)practiceListItem;
                final LockedCategoryViewHolder lockedCategoryViewHolder = (LockedCategoryViewHolder)holder;

                int categoryIcon = activity.getResources().getIdentifier(practiceListItem.getSubtitle(), "drawable", activity.getPackageName());
                lockedCategoryViewHolder.iconView.setImageResource(categoryIcon);
                lockedCategoryViewHolder.iconView.setColorFilter(AppHelper.getThemeColor(activity, ColorRes.practiceImageColor));

                lockedCategoryViewHolder.nameView.setText(practiceListItem.getTitle() + " (" + categoryItem.getAnswered() + ")");
                break;
            }
            case 4: {
                final RequestForFeedbackViewHolder requestForFeedbackViewHolder = (RequestForFeedbackViewHolder)holder;
                // The adapter itself handles closing, so dismissing the request removes this row
                // through onRequestClosed.
                requestForFeedbackViewHolder.requestForFeedbackView.setOnRequestCloseListener(this);
                requestForFeedbackViewHolder.requestForFeedbackView.setFeedbackProvider(new RequestForFeedbackView.FeedbackListener() {
                    @Override
                    public void onFeedbackRequested() {
                        AppHelper.showFeedbackDialog(activity);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onRequestClosed() {
        // Index 0 holds the feedback row only when showFeedbackRequest was true; that row is the
        // one that triggers this callback.
        items.remove(0);
        notifyItemRemoved(0);

        // Stores request_was_answered in the app_settings preferences so the result of the request
        // is kept after this adapter is gone.
        activity.getSharedPreferences("app_settings", Activity.MODE_PRIVATE)
                .edit().putBoolean("request_was_answered", true).apply();
    }

    /**
     * Toggles a row's id in the selection and rebinds that row to update its highlight; the
     * feedback placeholder and locked categories are ignored.
     */
    public void onItemClick(View view, int position) {
        Object item = getItem(position);

        if (item instanceof PracticeListItem) {
            if (item instanceof FlaggedQuestionsItem) {
                if (selectedIds.contains((long) -1)) {
                    // The cast to long makes remove box the value to a Long and match
                    // remove(Object), rather than remove(int), which removes by index.
                    selectedIds.remove((long)-1);
                    notifyItemChanged(position);
                } else {
                    selectedIds.add((long)-1);
                    notifyItemChanged(position);
                }
            } else if (item instanceof CategoryItem) {
                CategoryItem categoryItem = (CategoryItem) item;
                if (!categoryItem.isLocked()) {
                    long id = categoryItem.getId();
                    if (selectedIds.contains(id)) {
                        // id is a long, so this call also goes to remove(Object) and removes the
                        // value, not the element at that index.
                        selectedIds.remove(id);
                        notifyItemChanged(position);
                    } else {
                        selectedIds.add(id);
                        notifyItemChanged(position);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, so changes the caller makes to it change this adapter's selection.
     */
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> ids) {
        selectedIds = ids;
    }
}
