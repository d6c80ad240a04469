package com.lanrizo.theorytest.startscreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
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
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.lanrizo.hptlibrary.menu.VideoListFragment;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.mocktest.MockTestFragment;
import com.lanrizo.theorytest.personaltrainer.PersonalTrainerFragment;
import com.lanrizo.theorytest.practice.PracticeFragment;
import com.lanrizo.theorytest.startscreen.a.DidYouPassDialog;
import com.lanrizo.theorytest.startscreen.search.SearchResultsFragment;
import com.lanrizo.theorytest.startscreen.settings.AccountStatusActivity;
import com.lanrizo.theorytest.startscreen.settings.OverallSettingsFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The start screen: a toolbar, a navigation drawer and the screen chosen in it.
 */
public class MainActivity extends AppCompatActivity implements StartScreenListener,
        UnlockFullVersionFragment.UnlockListener, UnlockFullVersionFragment.ShareRequester,
        PracticeFragment.PracticeTutorialHost, NavigationView.OnNavigationItemSelectedListener {

    public static final int SIGN_IN_REQUEST_CODE = 3004;

    /**
     * The downloadable video files. Index 0 is the expansion file with all the videos
     * (AppHelper.getObbFilePath), index 1 the extra CGI videos (AppHelper.getExtraVideosZipPath).
     */
    public static final VideoFile[] videoFiles = {
            new VideoFile("main.obb", ""),
            new VideoFile("cgiExtraVideos.zip", "")
    };

    public static class VideoFile {
        public final String name;
        public final String md5;

        VideoFile(String name, String md5) {
            this.name = name;
            this.md5 = md5;
        }
    }

    /**
     * Receives what DownloadService reports back, such as a 403 for one of the video files.
     */
    public static class DownloadResultReceiver extends ResultReceiver {

        public DownloadResultReceiver(Handler handler) {
            super(handler);
        }
    }

    /**
     * The hazard-perception grid; a locked video leads to the full version screen.
     */
    public static class HazardPerceptionFragment extends VideoListFragment {

        @Override
        protected void onLockedVideoClicked() {
            ((MainActivity) getActivity()).onPracticeBlocked();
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
            transaction.addToBackStack(null);
        }
        transaction.commitNow();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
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
        args.putParcelable("uri_supplier", new com.lanrizo.theorytest.auxiliary.VideoRateAction());
        HazardPerceptionFragment fragment = new HazardPerceptionFragment();
        fragment.setArguments(args);
        showFragment(fragment, false);
        setScreenTitle(getString(R.string.hazard_perception_item), false);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PracticeFragment)) {
            showFragment(PracticeFragment.newInstance(false), false);
            navigationView.setCheckedItem(R.id.practice_nav_item);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPracticeBlocked() {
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
    public void showLearningScreen() {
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
    public void showSettingsScreen() {
        tutorialRunning = false;
    }

    @Override
    public void setPurchaseButtonEnabled(boolean enabled) {
    }

    @Override
    public void refreshUnlockState(boolean showCategories, boolean focusOnCategories) {
        if (showCategories) {
            showFragment(PracticeFragment.newInstance(false), false);
            navigationView.setCheckedItem(R.id.practice_nav_item);
        }
    }

    @Override
    public void startPurchase() {
    }

    @Override
    public void openCombinedApp() {
        AppHelper.openOrInstallApp(this, "com.lanrizo.theorytest.adiwithhpt", AppHelper.getReferrerString(this));
    }

    @Override
    public void reloadPurchases() {
    }

    @Override
    public void requestShare(UnlockFullVersionFragment.ShareCompleteListener listener) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
