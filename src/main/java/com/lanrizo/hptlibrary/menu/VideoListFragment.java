/*
 * Shows the stored videos in a staggered grid under two section headings, lets the user tap
 * unlocked videos to select them, and then starts a test on the selection or plays the
 * introduction. onCreateView loads the videos from HptDatabaseHelper and restores the selection.
 * It waits to build the adapter until the first layout supplies a width, from which the column
 * count is computed. The click handler and the adapter's binding both read the selected video
 * numbers in selectedVideos, so the overlays drawn on bind match the toggles made on click.
 * onResume rebuilds the grid from fresh database data and may show a rating dialog, based on
 * counters in the "app_settings" preferences.
 */
package com.lanrizo.hptlibrary.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.actualtest.VideosTestActivity;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.hptlibrary.auxiliary.RateAction;
import com.lanrizo.hptlibrary.auxiliary.TitleViewHolder;
import com.lanrizo.hptlibrary.auxiliary.VideoItem;
import com.lanrizo.hptlibrary.auxiliary.VideoViewHolder;
import com.lanrizo.hptlibrary.db.HptDatabaseHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoListFragment extends Fragment {

    /**
     * Loaded from the database in onCreateView and reloaded in onResume. The adapter builds its
     * rows from this list.
     */
    protected List<VideoItem> videos;
    private RecyclerView recyclerView;
    protected VideoAdapter adapter;
    /**
     * Stays zero until the first usable layout, and so also marks whether the adapter has been
     * built yet.
     */
    private int spanCount;
    /**
     * Holds video numbers, not adapter positions, so the selection is unaffected by heading rows
     * and adapter rebuilds. It is saved in onSaveInstanceState.
     */
    private ArrayList<Integer> selectedVideos;
    private HptDatabaseHelper videoRepository;
    private SharedPreferences preferences;
    private RateAction uriSupplier;
    private boolean analyticsEnabled;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Maps a video number to a download percentage. The adapter darkens a cell and shows a
     * progress ring for entries below 100, and treats a missing entry as no download.
     */
    protected HashMap<Integer, Integer> downloadProgress = new HashMap<>();

    //empty constructor
    public VideoListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the supplier under "uri_supplier". It is passed on to the test
        // screen, the introduction screen and the rating dialog.
        uriSupplier = getArguments().getParcelable("uri_supplier");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        preferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_videos_grid, container, false);
        videoRepository = new HptDatabaseHelper(getActivity());
        videos = videoRepository.getAllVideos();

        if (savedInstanceState == null) {
            selectedVideos = new ArrayList<>();
        } else {
            // Restores the numbers saved by onSaveInstanceState, so a recreation such as a
            // rotation keeps the selection.
            selectedVideos = savedInstanceState.getIntegerArrayList("selected_videos");
        }

        // Change animations are turned off on the next line, so a rebound cell is redrawn in place
        // without a cross-fade.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.videos_recyclerview);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The column count needs the laid-out width, which is not known yet when the view is
        // created. So the adapter and layout manager are set up from a layout-change callback.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (spanCount != 0) {
                    return; // don't call initialization below another time if there is the span count number
                }
                int itemWidth = getResources().getDimensionPixelSize(R.dimen.video_item_in_grid_width);
                int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.video_item_in_grid_horizontal_margin);
                // Counts how many items fit across, each with a margin on both sides. For example,
                // a width of 1080 px with 300 px items and 15 px margins gives 1080 / 330 = 3. A
                // width too narrow for one item gives 0, and setup waits for a later layout.
                spanCount = (right - left) / (itemWidth + horizontalMargin * 2);
                if (spanCount == 0) return;
                adapter = new VideoAdapter(getActivity());
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount,
                        StaggeredGridLayoutManager.VERTICAL));
            }
        });

        /**
         * toggle select or deselect the clicked video after item click
         */
        ItemClickSupport.from(recyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Positions include heading rows, so the toggle looks up the adapter item
                        // rather than indexing into videos.
                        toggleVideoSelection(position, v);
                    }
                });

        TextView introTextView = (TextView) rootView.findViewById(R.id.introduction_textview);
        introTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIntroduction();
            }
        });

        TextView startTestTextView = (TextView) rootView.findViewById(R.id.start_textview);
        startTestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        // Each new view clears the passed-in-this-session flag, which onResume reads when deciding
        // whether to show the rating dialog.
        preferences.edit().putBoolean("passed_test_in_current_session", false).apply();

        return rootView;
    }

    /**
     * Heading rows are ignored, and locked videos are handed to onLockedVideoClicked. Otherwise
     * the cell's overlay is changed in place without a rebind, using the same white-visible and
     * invisible states that onBindViewHolder draws.
     */
    private void toggleVideoSelection(int position, View v) {
        Object item = adapter.getItem(position);
        if (!(item instanceof VideoItem)) {
            return;
        }
        VideoItem videoItem = (VideoItem) item;
        if (videoItem.isLocked()) {
            onLockedVideoClicked();
            return;
        }
        View transparentView = v.findViewById(R.id.transparent_view_with_alpha);
        if (selectedVideos.contains(videoItem.getNumber())) { //toggle
            // Integer.valueOf makes this call remove(Object). With a plain int, remove(int) would
            // treat the video number as a list index.
            selectedVideos.remove(Integer.valueOf(videoItem.getNumber()));
            transparentView.setVisibility(View.INVISIBLE);
        } else {
            selectedVideos.add(videoItem.getNumber());
            transparentView.setBackgroundColor(Color.WHITE);
            transparentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the selected list in the order of videos, not in the order the videos were clicked.
     */
    private void startTest() {
        //make a list of selected videos
        ArrayList<VideoItem> selectedVideoItems = new ArrayList<VideoItem>();
        for(VideoItem v: videos) {
            if (selectedVideos.contains(v.getNumber())) {
                selectedVideoItems.add(v);
            }
        }
        if (selectedVideoItems.isEmpty()) {
            createNothingSelectedDialog(getActivity()).show();
            return;
        }
        // The flag is stored as a string, and Boolean.valueOf returns true only for "true" in any
        // case. A missing or different value therefore counts as not seen, and the recommendation
        // dialog is shown first.
        boolean isUserReadIntroduction = Boolean.valueOf(preferences.getString("user_saw_introduction", "false"));
        if (!isUserReadIntroduction) {
            createStartTestDialog(selectedVideoItems).show();
        } else {
            launchTest(selectedVideoItems);
        }
    }

    /**
     * Checks for an empty list again because the dialog's Start Test button also calls this
     * method. The selection is cleared before leaving, so the grid rebuilt in onResume comes back
     * with nothing selected.
     */
    protected void launchTest(ArrayList<VideoItem> selectedVideoItems) {
        if (selectedVideoItems.isEmpty()) {
            createNothingSelectedDialog(getActivity()).show();
        } else {
            selectedVideos.clear();
            startActivity(VideosTestActivity.createIntent(getActivity(), uriSupplier, selectedVideoItems));
        }
    }

    /**
     * Marks the introduction as seen before it plays, so later tests start without the
     * recommendation dialog even if the video is closed early.
     */
    protected void showIntroduction() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_saw_introduction", "true");
        editor.apply();
        startActivity(PlayIntroductionActivity.createIntent(getActivity(), uriSupplier));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putIntegerArrayList("selected_videos", selectedVideos);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is non-null only after the first layout has set spanCount. The videos are then
        // reloaded and a new adapter is built, so stored changes such as stars or locks appear.
        if (adapter != null) {
            videos = videoRepository.getAllVideos();
            adapter = new VideoAdapter(getActivity());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount,
                    StaggeredGridLayoutManager.VERTICAL));
        }
        if (analyticsEnabled) {
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "Video List", getClass().getSimpleName());
        }
        AppUtils.appendLog(getActivity(),"Video List");
        // The rating dialog appears only when rating is not yet done, at least three passes are
        // counted and a test was passed since the view was created. passed_count is then reset to
        // 0, so the same count does not show the dialog again.
        if (!preferences.getBoolean("rate_done", false)) {
            final int passedCount = preferences.getInt("passed_count", 0);
            final boolean passed = preferences.getBoolean("passed_test_in_current_session", false);
            if (passedCount >= 3 && passed) {
                AlertDialog dialog = AppUtils.createRateDialog(getActivity(), uriSupplier);
                dialog.show();
                preferences.edit().putInt("passed_count", 0).apply();
            }
        }
    }

    /**
     * Static, so it can be built from any context. The accent colour is applied in the show
     * listener because the dialog's buttons exist only once it is shown.
     */
    public static AlertDialog createNothingSelectedDialog(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Nothing selected!")
                .setMessage("Please select at least one video")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppUtils.resolveColorAttr(context, R.attr.colorAccent));
            }
        });
        return dialog;
    }

    /**
     * Offers either the introduction or going straight to the test with the given selection. Both
     * buttons get the accent colour once the dialog is shown.
     */
    public AlertDialog createStartTestDialog(final ArrayList<VideoItem> selectedVideoItems) {
        final Context context = getActivity();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("DVSA introduction")
                .setMessage(R.string.recommend_introduction)
                .setPositiveButton("Show Introduction", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showIntroduction();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Start Test", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchTest(selectedVideoItems);
                        dialog.dismiss();
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppUtils.resolveColorAttr(context, R.attr.colorAccent));
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppUtils.resolveColorAttr(context, R.attr.colorAccent));
            }
        });
        return dialog;
    }

    /**
     * Hook for subclasses. Here, tapping a locked video has no effect.
     */
    protected void onLockedVideoClicked() {
        // base code does nothing
    }

    /**
     * adapter for the main grid
     */
    public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        /**
         * A mix of String headings and VideoItem rows. The type of each entry decides its view
         * type.
         */
        private List<Object> items;
        private Context context;

        public VideoAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            buildItems();
        }

        /**
         * Adds a heading, then every video whose id starts with "cgi", then a second heading, then
         * every video whose id starts with "clip". Videos with neither prefix get no row. For
         * example, videos cgi1, clip1 and cgi2 become heading, cgi1, cgi2, heading and clip1 at
         * positions 0 to 4.
         */
        private void buildItems() {
            items = new ArrayList<>();
            items.add("DVSA CGI videos");
            for (VideoItem video : videos) {
                if (video.getVideoId().startsWith("cgi")) {
                    items.add(video);
                }
            }
            items.add("DVSA non-CGI videos");
            for (VideoItem video : videos) {
                if (video.getVideoId().startsWith("clip")) {
                    items.add(video);
                }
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
         * Returns 1 for a video and 0 for a heading string. onCreateViewHolder and
         * onBindViewHolder switch on these same two values.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            if (item instanceof VideoItem) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case 0:
                    View itemView = inflater.inflate(R.layout.item_title, parent, false);
                    holder = new TitleViewHolder(itemView);
                    break;
                case 1:
                    itemView = inflater.inflate(R.layout.item_video_new, parent, false);
                    holder = new VideoViewHolder(itemView);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {

            int viewType = holder.getItemViewType();

            switch (viewType) {
                case 0:
                    // Headings span all columns, so each section starts on a row of its own.
                    StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                    lp.setFullSpan(true);
                    String title = (String)items.get(position);
                    ((TitleViewHolder) holder).titleView.setText(title);
                    break;
                case 1:
                    VideoItem videoItem = (VideoItem)items.get(position);
                    VideoViewHolder videoHolder = (VideoViewHolder) holder;

                    //show video thumbnail
                    String drawable = videoItem.getThumbnail();
                    // The thumbnail is a drawable resource name looked up at run time.
                    // getIdentifier returns 0 when no drawable has that name.
                    int resourceId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                    videoHolder.thumbnailView.setImageResource(resourceId);

                    //add video number
                    videoHolder.videoNumberView.setText("" + videoItem.getNumber());
                    videoHolder.videoNumberView.setBackgroundResource(R.drawable.circle_blue);

                    //add relevant amounts of stars
                    int star = videoItem.getStars();
                    if (star >= 1){
                        videoHolder.star1View.setVisibility(View.VISIBLE);
                    } else {
                        videoHolder.star1View.setVisibility(View.INVISIBLE);
                    }
                    if (star >= 2){
                        videoHolder.star2View.setVisibility(View.VISIBLE);
                    } else {
                        videoHolder.star2View.setVisibility(View.INVISIBLE);
                    }
                    if (star >= 3){
                        videoHolder.star3View.setVisibility(View.VISIBLE);
                    } else {
                        videoHolder.star3View.setVisibility(View.INVISIBLE);
                    }
                    if (star >= 4){
                        videoHolder.star4View.setVisibility(View.VISIBLE);
                    } else {
                        videoHolder.star4View.setVisibility(View.INVISIBLE);
                    }
                    if (star == 5){
                        videoHolder.star5View.setVisibility(View.VISIBLE);
                    } else {
                        videoHolder.star5View.setVisibility(View.INVISIBLE);
                    }

                    // progress stays -1 when the video has no entry, and only an entry below 100
                    // counts as an ongoing download.
                    boolean containsProgress = downloadProgress != null && downloadProgress.containsKey(videoItem.getNumber());
                    int progress = -1;
                    if (containsProgress) {
                        progress = downloadProgress.get(videoItem.getNumber());
                    }

                    // Overlays are chosen in this order: locked is black, selected is white, an
                    // unfinished download is black, and otherwise there is none. A locked video
                    // therefore never appears selected, even if its number is in selectedVideos.
                    if (videoItem.isLocked()) {
                        videoHolder.transparentOverlay.setBackgroundColor(Color.BLACK);
                        videoHolder.transparentOverlay.setVisibility(View.VISIBLE);
                    } else if (selectedVideos.contains(videoItem.getNumber())) {
                        videoHolder.transparentOverlay.setBackgroundColor(Color.WHITE);
                        videoHolder.transparentOverlay.setVisibility(View.VISIBLE);
                    } else if (containsProgress && progress < 100) {
                        videoHolder.transparentOverlay.setBackgroundColor(Color.BLACK);
                        videoHolder.transparentOverlay.setVisibility(View.VISIBLE);
                    } else {
                        videoHolder.transparentOverlay.setVisibility(View.INVISIBLE);
                    }
                    if (videoItem.isLocked()) {
                        videoHolder.lockView.setVisibility(View.VISIBLE);
                    } else {
                        videoHolder.lockView.setVisibility(View.GONE);
                    }

                    // The ring is shown only for an entry below 100. An absent entry, or one at
                    // 100 or above, hides it.
                    if (!containsProgress) {
                        videoHolder.progressRing.setVisibility(View.GONE);
                    } else if (progress >= 100) {
                        videoHolder.progressRing.setVisibility(View.GONE);
                    } else {
                        videoHolder.progressRing.setVisibility(View.VISIBLE);
                        videoHolder.progressRing.setProgress(progress);
                    }
                    break;
            }
        }
    }

}
