package com.lanrizo.theorytest.startscreen;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.lanrizo.hptlibrary.auxiliary.VideoItem;
import com.lanrizo.hptlibrary.db.HptDatabaseHelper;
import com.lanrizo.hptlibrary.menu.VideoListFragment;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.VideoRateAction;
import com.lanrizo.theorytest.auxiliary.billing.GooglePlayBillingHelper;
import com.lanrizo.theorytest.auxiliary.billing.SkuDetails;
import com.lanrizo.theorytest.case_studies.CaseStudiesFragment;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.download.DownloadProgressDialog;
import com.lanrizo.theorytest.download.DownloadService;
import com.lanrizo.theorytest.mocktest.MockTestFragment;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerFragment;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.a.DidYouPassDialog;
import com.lanrizo.theorytest.startscreen.a.PromoteAppDialog;
import com.lanrizo.theorytest.startscreen.search.SearchResultsFragment;
import com.lanrizo.theorytest.startscreen.settings.AccountStatusActivity;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start screen: a toolbar, a navigation drawer and the screen chosen in it.
 */
public class MainActivity extends AppCompatActivity implements StartScreenListener,
        UnlockFullVersionFragment.UnlockListener, UnlockFullVersionFragment.ShareRequester,
        PracticeFragment.PracticeTutorialHost, NavigationView.OnNavigationItemSelectedListener {

    public static final int SIGN_IN_REQUEST_CODE = 3004;
    public static final int BILLING_REQUEST_CODE = 3005;

    /**
     * Store items, named as the purchases synced through Firestore: all theory topics, and the
     * combined theory and hazard perception item whose price the combined-app offers show.
     */
    private static final String FULL_THEORY_SKU = "adi";
    private static final String COMBINED_SKU = "allHPT";

    /**
     * The downloadable video files. Index 0 is the expansion file with all the videos
     * (AppHelper.getObbFilePath), index 1 the extra CGI videos (AppHelper.getExtraVideosZipPath).
     * Each is fetched from the videos_download_url setting followed by its name; md5 and size are
     * those of the sample files in assets/sample_videos.
     */
    public static final VideoFile[] videoFiles = {
            new VideoFile("main.obb", "693e8738fccd68aebd383aad1955b479", 11193),
            new VideoFile("cgiExtraVideos.zip", "a8f839bea24a922142714450cb0d4862", 9021)
    };

    /**
     * The settings holding the download id of each of videoFiles while it downloads.
     */
    private static final String[] VIDEO_DOWNLOAD_ID_KEYS = {"all_videos_downloading_id", "cgi_extra_videos_downloading_id"};

    public static class VideoFile {
        public final String name;
        public final String md5;
        public final long size;

        VideoFile(String name, String md5, long size) {
            this.name = name;
            this.md5 = md5;
            this.size = size;
        }
    }

    /**
     * Receives what DownloadService reports back, such as a 403 for one of the video files.
     */
    public static class DownloadResultReceiver extends ResultReceiver {
        private final Context context;

        public DownloadResultReceiver(Handler handler, Context context) {
            super(handler);
            this.context = context.getApplicationContext();
        }

        /**
         * The service has already dropped the refused download; the user is told as for any other
         * failed download.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 403) {
                AppHelper.appendLog(context, "download refused, videos type " + resultData.getInt("videos_type"));
                AppHelper.showDownloadFailedNotification(context);
            }
        }
    }

    /**
     * The hazard-perception grid; a locked video leads to the full version screen. Each tile shows
     * the download progress of the file that holds its clip, refreshed as the download service
     * reports; while a file the chosen clips need is missing, its progress shows instead of them.
     */
    public static class HazardPerceptionFragment extends VideoListFragment {

        private final BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showDownloadProgress();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            menu.findItem(R.id.info_item).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
            menu.findItem(R.id.case_studies_info_item).setVisible(false);
            super.onPrepareOptionsMenu(menu);
        }

        @Override
        protected void onLockedVideoClicked() {
            ((MainActivity) getActivity()).onPracticeBlocked();
        }

        @Override
        public void onResume() {
            showDownloadProgress();
            super.onResume();
            MainActivity main = (MainActivity) getActivity();
            main.setScreenTitle(getString(R.string.hazard_perception_item), false);
            LocalBroadcastManager.getInstance(main).registerReceiver(downloadStatusReceiver, new IntentFilter("update_download_status_action"));
        }

        @Override
        public void onPause() {
            super.onPause();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadStatusReceiver);
        }

        private void showDownloadProgress() {
            MainActivity main = (MainActivity) getActivity();
            int[] fileProgress = {main.getVideoFileProgress(0), main.getVideoFileProgress(1)};
            for (VideoItem video : videos) {
                downloadProgress.put(video.getNumber(), fileProgress[VideoRateAction.getFileIndex(video.getFileName())]);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void launchTest(ArrayList<VideoItem> selectedVideoItems) {
            for (VideoItem video : selectedVideoItems) {
                if (((MainActivity) getActivity()).showDownloadIfMissing(VideoRateAction.getFileIndex(video.getFileName()))) {
                    return;
                }
            }
            super.launchTest(selectedVideoItems);
        }

        @Override
        protected void showIntroduction() {
            if (!((MainActivity) getActivity()).showDownloadIfMissing(VideoRateAction.getFileIndex("intr"))) {
                super.showIntroduction();
            }
        }
    }

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private SharedPreferences preferences;
    private boolean toolbarEnabled;
    private boolean tutorialRunning;
    private String fullTheoryPrice;
    private String combinedPrice;
    private String searchQuery;
    private GooglePlayBillingHelper billingHelper;
    private SettingsSyncManager settingsSyncManager;
    private FirebaseUser settingsSyncUser;
    /** The drawer item of the screen that a locked item left for Full version; Back checks it again. */
    private int itemCheckedBeforeFullVersion;

    public static boolean isAmazonBuild(Context context) {
        // This is the Google Play build.
        return false;
    }

    public static void startSignIn(Activity activity) {
        activity.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().build(), SIGN_IN_REQUEST_CODE);
    }

    public static Task<String> firebaseFunctionResetStatistics(FirebaseFunctions functions, long appleTimestamp) {
        return callFunction(functions, "resetStatistics", appleTimestamp);
    }

    public static Task<String> firebaseFunctionResetFlags(FirebaseFunctions functions, long appleTimestamp) {
        return callFunction(functions, "resetFlags", appleTimestamp);
    }

    private static Task<String> callFunction(FirebaseFunctions functions, String name, long appleTimestamp) {
        Map<String, Object> data = new HashMap<>();
        data.put("db", "adi");
        data.put("time", appleTimestamp);
        return functions.getHttpsCallable(name).call(data).continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(@NonNull Task<HttpsCallableResult> task) {
                return String.valueOf(task.getResult().getData());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppHelper.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getSelectedThemeResId(this));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            preferences.edit().putInt("launches_count", preferences.getInt("launches_count", 0) + 1).apply();
            showFragment(PracticeFragment.newInstance(false), false);
            navigationView.setCheckedItem(R.id.practice_nav_item);
        }

        if (!preferences.getBoolean("dont_show_one_week_no_use_notification", false)) {
            AppHelper.scheduleOneWeekReminder(this);
        }
        handleReminderIntent(getIntent());

        billingHelper = new GooglePlayBillingHelper(this);
        billingHelper.connect(new GooglePlayBillingHelper.ServiceCallback() {
            @Override
            public void onSetupFinished() {
                if (billingHelper.getSetupState() != 5) {
                    return;
                }
                reloadPurchases();
                SkuDetails[] details = billingHelper.querySkuDetails(new ArrayList<>(Arrays.asList(FULL_THEORY_SKU, COMBINED_SKU)));
                for (int i = 0; details != null && i < details.length; i++) {
                    if (FULL_THEORY_SKU.equals(details[i].getSku())) {
                        fullTheoryPrice = details[i].getPrice();
                    } else if (COMBINED_SKU.equals(details[i].getSku())) {
                        combinedPrice = details[i].getPrice();
                    }
                }
            }
        });
    }

    /**
     * A test launch clears "promote_dialogs_shown", so the promotions are due on the return here,
     * once the store has given the prices their pages show.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!preferences.getBoolean("promote_dialogs_shown", true) && fullTheoryPrice != null && combinedPrice != null) {
            preferences.edit().putBoolean("promote_dialogs_shown", true).apply();
            PromoteAppDialog.newInstance(fullTheoryPrice, combinedPrice).show(getSupportFragmentManager(), "promote_app");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleReminderIntent(intent);
    }

    private void handleReminderIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("one_week_no_use_notification", false)) {
            intent.removeExtra("one_week_no_use_notification");
            new DidYouPassDialog().show(getSupportFragmentManager(), "did_you_pass");
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment);
        if (addToBackStack) {
            // commitNow does not take back-stack transactions.
            transaction.addToBackStack(null).commit();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            transaction.commitNow();
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchResultsFragment) {
            // The menu is rebuilt once the results show: reopen the search with what was typed.
            searchItem.expandActionView();
            searchView.setQuery(searchQuery, false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                showSearchResults(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 0) {
                    showSearchResults(newText);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchResultsFragment) {
                    showFragment(PracticeFragment.newInstance(false), false);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * The results fragment's view must exist before showResults is called, hence commitNow.
     */
    private void showSearchResults(String query) {
        searchQuery = query;
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        SearchResultsFragment searchResultsFragment;
        if (current instanceof SearchResultsFragment) {
            searchResultsFragment = (SearchResultsFragment) current;
        } else {
            searchResultsFragment = SearchResultsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, searchResultsFragment).commitNow();
        }
        searchResultsFragment.showResults(query);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (tutorialRunning) {
            return false;
        }
        int id = item.getItemId();
        if (id == R.id.practice_nav_item) {
            showFragment(PracticeFragment.newInstance(false), false);
        } else if (id == R.id.personal_trainer_nav_item) {
            showFragment(PersonalTrainerFragment.newInstance(), false);
        } else if (id == R.id.mock_test_nav_item) {
            showFragment(MockTestFragment.newInstance(), false);
        } else if (id == R.id.case_studies_nav_item) {
            showFragment(CaseStudiesFragment.newInstance(), false);
        } else if (id == R.id.hazard_perception_nav_item) {
            showHazardPerception();
        } else if (id == R.id.highway_code_nav_item) {
            AppHelper.createHighwayCodeInstallDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppHelper.openOrInstallApp(MainActivity.this, "com.lanrizo.highwaycode", AppHelper.getReferrerString(MainActivity.this));
                }
            }, null).show();
            return false;
        } else if (id == R.id.unlock_nav_item) {
            showFragment(UnlockFullVersionFragment.newInstance(fullTheoryPrice, combinedPrice, false), false);
        } else if (id == R.id.settings_nav_item) {
            showFragment(OverallSettingsFragment.newInstance(), false);
        } else if (id == R.id.other_platforms_nav_item) {
            showFragment(OtherPlatformsFragment.newInstance(), false);
        } else if (id == R.id.account_nav_item) {
            startActivity(new Intent(this, AccountStatusActivity.class));
            return false;
        }
        return true;
    }

    private void showHazardPerception() {
        Bundle args = new Bundle();
        args.putParcelable("uri_supplier", new VideoRateAction());
        HazardPerceptionFragment fragment = new HazardPerceptionFragment();
        fragment.setArguments(args);
        showFragment(fragment, false);
        downloadMissingVideos();
    }

    /**
     * Enqueues the video files that are neither on the device nor downloading, once the storage
     * can take them, and shows the progress of the first file still missing.
     */
    private void downloadMissingVideos() {
        DialogInterface.OnClickListener retryOrExit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    downloadMissingVideos();
                } else {
                    finish();
                }
            }
        };
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AppHelper.createNoSdCardRetryDialog(this, retryOrExit, retryOrExit).show();
            return;
        }
        String[] paths = getVideoFilePaths();
        String[] idKeys = VIDEO_DOWNLOAD_ID_KEYS;
        List<Integer> missing = new ArrayList<>();
        long requiredBytes = 0;
        for (int i = 0; i < paths.length; i++) {
            if (!new File(paths[i]).exists()) {
                missing.add(i);
                requiredBytes += preferences.getLong(idKeys[i], -1) > 0 ? 0 : videoFiles[i].size;
            }
        }
        if (requiredBytes > new StatFs(getObbDir().getPath()).getAvailableBytes()) {
            AppHelper.createNotEnoughSpaceVideoDialog(this, retryOrExit, retryOrExit).show();
            return;
        }
        if (missing.isEmpty()) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        String url = getString(R.string.videos_download_url);
        for (int i : missing) {
            if (preferences.getLong(idKeys[i], -1) <= 0) {
                long id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url + videoFiles[i].name))
                        .setDestinationUri(Uri.fromFile(new File(paths[i]))));
                preferences.edit().putLong(idKeys[i], id).apply();
            }
        }
        startService(DownloadService.createIntent(this, new DownloadResultReceiver(new Handler(), this)));
        DownloadProgressDialog.newInstance(preferences.getLong(idKeys[missing.get(0)], -1))
                .show(getSupportFragmentManager(), "download_progress");
    }

    /**
     * Where each of videoFiles is stored.
     */
    private String[] getVideoFilePaths() {
        return new String[]{AppHelper.getObbFilePath(this), AppHelper.getExtraVideosZipPath(this)};
    }

    /**
     * Whether the video file (an index of videoFiles) is on a mounted card.
     */
    private boolean isVideoFileOnDevice(int fileIndex) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && new File(getVideoFilePaths()[fileIndex]).exists();
    }

    /**
     * Percent of the video file on the device: 100 once the file is there, otherwise what its
     * download has fetched so far.
     */
    private int getVideoFileProgress(int fileIndex) {
        if (isVideoFileOnDevice(fileIndex)) {
            return 100;
        }
        Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query().setFilterById(preferences.getLong(VIDEO_DOWNLOAD_ID_KEYS[fileIndex], -1)));
        int progress = 0;
        if (cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) > 0) {
            progress = (int) (cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L
                    / cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
        }
        cursor.close();
        return progress;
    }

    /**
     * Shows the progress of the video file's download while the file is missing; true if it is.
     */
    private boolean showDownloadIfMissing(int fileIndex) {
        if (isVideoFileOnDevice(fileIndex)) {
            return false;
        }
        DownloadProgressDialog.newInstance(preferences.getLong(VIDEO_DOWNLOAD_ID_KEYS[fileIndex], -1))
                .show(getSupportFragmentManager(), "download_progress");
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            navigationView.setCheckedItem(itemCheckedBeforeFullVersion);
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PracticeFragment)) {
            showFragment(PracticeFragment.newInstance(false), false);
            navigationView.setCheckedItem(R.id.practice_nav_item);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPracticeBlocked() {
        itemCheckedBeforeFullVersion = navigationView.getCheckedItem().getItemId();
        showFragment(UnlockFullVersionFragment.newInstance(fullTheoryPrice, combinedPrice, true), true);
        navigationView.setCheckedItem(R.id.unlock_nav_item);
    }

    @Override
    public NavigationView getNavigationView() {
        return navigationView;
    }

    @Override
    public void setToolbarEnabled(boolean toolbarEnabled) {
        this.toolbarEnabled = toolbarEnabled;
    }

    @Override
    public void setScreenTitle(String title, boolean showUpArrow) {
        toolbar.setTitle(title);
        drawerToggle.setDrawerIndicatorEnabled(!showUpArrow);
        if (showUpArrow) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void openNavigation() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void resetNavigation() {
        reloadPurchases();
        supportInvalidateOptionsMenu();
    }

    /**
     * Marks the start of a tutorial part: drawer rows no longer navigate until it ends.
     */
    @Override
    public void markTutorialStarted() {
        tutorialRunning = true;
    }

    @Override
    public void showHomeScreen() {
        showFragment(PracticeFragment.newInstance(true), false);
        navigationView.setCheckedItem(R.id.practice_nav_item);
    }

    /**
     * Marks the end of a tutorial part, or that none runs.
     */
    @Override
    public void markTutorialEnded() {
        tutorialRunning = false;
    }

    @Override
    public void setPurchaseButtonEnabled(boolean enabled) {
    }

    @Override
    public void refreshUnlockState(boolean showCategories, boolean focusOnCategories) {
        if (showCategories) {
            // The Full version screen calls this from its onResume, while a transaction runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, PracticeFragment.newInstance(false)).commit();
            navigationView.setCheckedItem(R.id.practice_nav_item);
        }
    }

    @Override
    public void startPurchase() {
        int setupState = billingHelper.getSetupState();
        if (setupState == 1) {
            AppHelper.createInstallGooglePlayDialog(this).show();
        } else if (setupState == 4) {
            AppHelper.createBillingV3NotSupportedDialog(this).show();
        } else if (setupState != 5) {
            AppHelper.createGooglePlayErrorDialog(this).show();
        } else {
            billingHelper.launchPurchaseFlow(this, BILLING_REQUEST_CODE, FULL_THEORY_SKU, "", new GooglePlayBillingHelper.PurchaseCallback() {
                @Override
                public void onPurchaseFinished() {
                    int purchaseState = billingHelper.getPurchaseState();
                    if (purchaseState == 1) {
                        // already owned
                        reloadPurchases();
                        refreshUnlockState(true, false);
                    } else if (purchaseState == 2) {
                        AppHelper.createGooglePlayErrorDialog(MainActivity.this).show();
                    } else {
                        AppHelper.createInternalErrorDialog(MainActivity.this).show();
                    }
                }
            });
        }
    }

    @Override
    public void openCombinedApp() {
        AppHelper.openOrInstallApp(this, "com.lanrizo.theorytest.adiwithhpt", AppHelper.getReferrerString(this));
    }

    /**
     * Unlocks what the store account owns, as the synced purchases do, and records each item once
     * for upload.
     */
    @Override
    public void reloadPurchases() {
        List<Pair<String, String>> purchases = billingHelper.getSetupState() == 5 ? billingHelper.queryPurchases() : null;
        if (purchases == null) {
            return;
        }
        TheoryDatabase database = new TheoryDatabase(this, true);
        for (Pair<String, String> purchase : purchases) {
            if (FULL_THEORY_SKU.equals(purchase.first) && !AppHelper.isAllContentUnlocked(database)) {
                database.unlockCategories(true);
                if (database.hasSecondaryCategories()) {
                    database.unlockCategories(false);
                }
            } else if (COMBINED_SKU.equals(purchase.first)) {
                new HptDatabaseHelper(this).unlockAllVideos();
            }
            if (!database.ownedItemExists(purchase.first)) {
                database.insertOwnedItem(purchase.first, purchase.second, null, true);
            }
        }
    }

    /**
     * No Facebook SDK here: the link goes to the Facebook app's share screen, and, as with rating,
     * opening it counts as done.
     */
    @Override
    public void requestShare(UnlockFullVersionFragment.ShareCompleteListener listener) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        if (getPackageManager().queryIntentActivities(share, 0).isEmpty()) {
            AppHelper.createFacebookLinkSharingDialog(this).show();
        } else {
            startActivity(share);
            listener.onShared(new Bundle());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILLING_REQUEST_CODE && resultCode == RESULT_OK
                && GooglePlayBillingHelper.getResponseCode(data) == 0) {
            reloadPurchases();
            refreshUnlockState(true, false);
        }
        if (requestCode == SIGN_IN_REQUEST_CODE && resultCode == RESULT_OK) {
            AppHelper.updateZendeskIdentity(this);
            updateSettingsSync();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateSettingsSync();
    }

    /**
     * Cloud sync runs while a user is signed in: listeners from the first start on, started again
     * for each new sign-in on the Account screen, and pending uploads on every start.
     */
    private void updateSettingsSync() {
        if (AppHelper.isSignedIn()) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (settingsSyncManager == null || user != settingsSyncUser) {
                if (settingsSyncManager != null) {
                    settingsSyncManager.stopListeners();
                }
                settingsSyncManager = new SettingsSyncManager(this, FirebaseFirestore.getInstance());
                settingsSyncUser = user;
                settingsSyncManager.startSync();
            }
            settingsSyncManager.syncAll();
        } else if (settingsSyncManager != null) {
            settingsSyncManager.stopListeners();
            settingsSyncManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        billingHelper.disconnect();
        if (settingsSyncManager != null) {
            settingsSyncManager.stopListeners();
        }
        super.onDestroy();
    }
}
