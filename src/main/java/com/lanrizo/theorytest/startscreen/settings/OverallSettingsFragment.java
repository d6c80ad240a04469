/*
 * Builds the settings screen of the start area: onCreateView inflates the layout, reads the shared
 * "app_settings" preferences and wires each row to another activity, a store or social page, the
 * help center, or a confirmation dialog. The two confirmation dialogs call the static
 * resetStatistics and resetFlags. These clear local data, stamp the reset time in preferences,
 * flag the settings for upload and, when the user is signed in, repeat the reset through a cloud
 * function. onResume refreshes the account status tint and the voice-over label. When a pending
 * privacy choice differs from the active one, it applies that choice and offers to quit the app.
 * The host activity, captured in onAttach, supplies navigation, title and toolbar control.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.hptlibrary.db.HptDatabaseHelper;
import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.StartScreenListener;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to an activity that implements both StartScreenListener and
 * UnlockFullVersionFragment.ShareRequester, because onAttach casts the context to each of them.
 */
public class OverallSettingsFragment extends Fragment {
    /**
     * Host callbacks set in onAttach and cleared in onDetach, so the click handlers, onResume and
     * onPrepareOptionsMenu that call it only work while the fragment is attached.
     */
    private StartScreenListener mainListener;
    private UnlockFullVersionFragment.ShareRequester shareRequester;
    /**
     * The shared "app_settings" store, loaded in onCreateView and read again in onResume and by
     * the invite flow.
     */
    private SharedPreferences appSettings;
    private RelativeLayout voiceOverLayout;
    private TextView voiceOverEnabledTextView;
    private ImageView statusCircleImageView;

    /**
     * Obtained only when analytics is enabled, so it stays null otherwise and each use is guarded
     * by analyticsEnabled.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Snapshot of the active analytics choice taken in onCreateView; it is not re-read while this
     * view exists, even when onResume applies a new choice.
     */
    private boolean analyticsEnabled;

    public static OverallSettingsFragment newInstance() {
        return new OverallSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(AppResourceIds.LayoutRes.fragment_overall_settings, container, false);

        appSettings = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The default of true means analytics counts as on until a choice has been stored.
        analyticsEnabled = appSettings.getBoolean("analytics_enabled_current_value", true);

        if (analyticsEnabled) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        }

        RelativeLayout accountLayout = (RelativeLayout) view.findViewById(AppResourceIds.IdRes.account_layout);
        // Kept in a field so onResume can tint the status circle each time the screen comes back.
        statusCircleImageView = (ImageView) view.findViewById(AppResourceIds.IdRes.status_circle_imageview);
        accountLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AccountStatusActivity.class);
                        startActivity(intent);
                    }
                }
        );

        voiceOverLayout = (RelativeLayout) view.findViewById(AppResourceIds.IdRes.voice_over_layout);
        // The ON/OFF label is filled in onResume rather than here, so it reflects changes made in
        // VoiceOverSettingsActivity once the user returns.
        voiceOverEnabledTextView = (TextView) view.findViewById(AppResourceIds.IdRes.voice_over_enabled_textview);
        voiceOverLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VoiceOverSettingsActivity.class);
                        startActivity(intent);
                    }
                }
        );


        TextView resetStatisticsTextView = (TextView) view.findViewById(AppResourceIds.IdRes.reset_statistics_textview);
        resetStatisticsTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog is built on each tap; confirming it calls resetStatistics.
                        AlertDialog dialog = buildResetStatisticsDialog();
                        dialog.show();
                    }
                }
        );

        TextView clearAllFlagsTextView = (TextView) view.findViewById(AppResourceIds.IdRes.clear_all_flags_textview);
        clearAllFlagsTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog dialog = buildClearFlagsDialog();
                        dialog.show();
                    }
                }
        );

        TextView restorePurchasesTextView = (TextView) view.findViewById(AppResourceIds.IdRes.restore_purchases_textview);
        // Free builds keep the restore-purchases row, and a tap on it asks the host to reset
        // navigation. Other builds hide that row together with the clear-flags divider.
        if (AppHelper.isFreeVersion(getActivity().getPackageName())) {
            restorePurchasesTextView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainListener.resetNavigation();
                        }
                    }
                );
        } else {
            restorePurchasesTextView.setVisibility(View.GONE);

            View clearAllFlagsDividerView = view.findViewById(AppResourceIds.IdRes.clear_all_flags_divider);
            clearAllFlagsDividerView.setVisibility(View.GONE);
        }

        LinearLayout rateLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.rate_linearlayout);
        TextView rateTextView = (TextView) rateLinearLayout.findViewById(AppResourceIds.IdRes.rate_textview);
        // The label is chosen by store build, and the click handler repeats the same check to open
        // the matching listing.
        if (MainActivity.isAmazonBuild(getActivity())) {
            rateTextView.setText("Rate on Amazon");
        } else {
            rateTextView.setText("Rate on Google Play");
        }
        rateLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The rating tap is logged to Answers only when analytics is enabled,
                        // before the app leaves for the store.
                        if (analyticsEnabled) {
                            Answers.getInstance().logCustom(new CustomEvent("Rating")
                                    .putCustomAttribute("Platform", "Google Play")
                                    .putCustomAttribute("Incentivized", "NO")
                                    .putCustomAttribute("Integrated prompt", "NO")
                            );
                        }

                        if (MainActivity.isAmazonBuild(getActivity())) {
                            AppHelper.openAmazonAppstoreListing(getActivity());
                        } else {
                            AppHelper.openGooglePlayListing(getActivity());
                        }
                    }
                }
        );

        LinearLayout tutorialLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.tutorial_linearlayout);
        tutorialLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tutorial row only asks the host to show its home screen.
                        mainListener.showHomeScreen();
                    }
                }
        );

        LinearLayout helpCenterLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.help_center_linearlayout);
        helpCenterLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap rebuilds the help-center custom fields from the current device
                        // and app: package name, manufacturer with model, SDK level with release,
                        // app version name and a multichoice value. Each field is keyed by a fixed
                        // numeric field ID.
                        List<CustomField> customFields = new ArrayList<>();
                        String customFieldStr = getActivity().getPackageName();
                        CustomField packageCustomField = new CustomField(360000011493L, customFieldStr);
                        customFields.add(packageCustomField);
                        customFieldStr = Build.MANUFACTURER + " " +  Build.MODEL;
                        CustomField deviceCustomField = new CustomField(360000011473L, customFieldStr);
                        customFields.add(deviceCustomField);


                        // For example, SDK level 28 with release "9" gives "Android version: 28
                        // (9)".
                        customFieldStr = "Android version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
                        CustomField androidVersionCustomField = new CustomField(360000008814L, customFieldStr);
                        customFields.add(androidVersionCustomField);

                        // If the package lookup fails, only the app-version field is left out; the
                        // other fields are still sent.
                        try {
                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            String version = pInfo.versionName;
                            customFieldStr = version;
                            CustomField appVersionCustomField = new CustomField(360000011513L, customFieldStr);
                            customFields.add(appVersionCustomField);
                        } catch (PackageManager.NameNotFoundException e) {
                        }

                        StringBuilder multichoiceFieldBuilder = new StringBuilder();
                        // AppHelper writes the multichoice value into the builder passed in, and
                        // the builder's text then becomes the field value.
                        AppHelper.fillMultichoiceField(getActivity(), multichoiceFieldBuilder);
                        CustomField multichoiceCustomField = new CustomField(360000011154L, multichoiceFieldBuilder.toString());
                        customFields.add(multichoiceCustomField);

                        // The fields are stored on the SDK-wide config before the support screen
                        // opens, so they go with requests made from it; each tap replaces the
                        // previous list.
                        ZendeskConfig.INSTANCE.setCustomFields(customFields);

                        SupportActivity.Builder builder = new SupportActivity.Builder();

                        builder.show(getActivity());
                    }
                }
        );

        LinearLayout privacyCenterLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.privacy_center_linearlayout);
        privacyCenterLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PrivacyPolicySettingsActivity.class);
                        startActivity(intent);
                    }
                }
        );

        LinearLayout viewOurOtherAppsLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.view_our_other_apps_linearlayout);
        // Both comparisons are between unequal fixed strings, so this condition is false, the else
        // branch runs and the row stays visible with its click handler.
        if ("Google Play".equals("Amazon") || "Google Play".equals("Underground")) {
            // Amazon and Underground builds, hide this
            viewOurOtherAppsLinearLayout.setVisibility(View.GONE);
        } else {
            viewOurOtherAppsLinearLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppHelper.openGooglePlayPublisherPage(getActivity());
                        }
                    }
            );
        }

        LinearLayout likeUsOnFacebookLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.like_us_on_facebook_linearlayout);
        likeUsOnFacebookLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged the same way as the rating tap, then the page is opened by its
                        // page name.
                        if (analyticsEnabled) {
                            Answers.getInstance().logCustom(new CustomEvent("Social")
                                    .putCustomAttribute("Platform", "Google Play")
                                    .putCustomAttribute("Type", "FB page like")
                                    .putCustomAttribute("Incentivized", "NO")
                            );
                        }

                        AppHelper.openFacebookPage(getActivity(), "TheoryTestRevolution");
                    }
                }
        );

        LinearLayout inviteFriendsLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.invite_friends_linearlayout);
        // Same fixed-string check as the other-apps row, so this row is also shown and gets its
        // click handler.
        if ("Google Play".equals("Amazon") || "Google Play".equals("Underground")) {
            // Amazon and Underground builds, hide this
            inviteFriendsLinearLayout.setVisibility(View.GONE);
        } else {
            inviteFriendsLinearLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The invitation flow receives the host listener and the shared
                            // preferences along with the activity.
                            AppHelper.showInvitationLinkFlow(getActivity(), mainListener, appSettings);
                        }
                    }
            );
        }

        LinearLayout instagramLinearLayout = (LinearLayout) view.findViewById(AppResourceIds.IdRes.instagram_linearlayout);
        instagramLinearLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (analyticsEnabled) {
                            Answers.getInstance().logCustom(new CustomEvent("Social")
                                    .putCustomAttribute("Platform", "Google Play")
                                    .putCustomAttribute("Type", "Instagram")
                                    .putCustomAttribute("Incentivized", "NO")
                            );
                        }

                        AppHelper.openInstagramProfile(getActivity());
                    }
                }
        );




        return view;
    }

    /**
     * Static so it can run with only a Context. It does all local work synchronously on the
     * calling thread, then starts the remote reset without waiting for it.
     */
    public static void resetStatistics(final Context context) {
        SharedPreferences appSettings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The category choice, which defaults to true, is passed to TheoryDatabase, so the reset
        // runs against the database opened for that choice.
        boolean arePrimaryCategoriesChosen = appSettings.getBoolean("are_primary_categories_chosen", true);

        TheoryDatabase theoryDatabase = new TheoryDatabase(context, arePrimaryCategoriesChosen);
        theoryDatabase.resetCorrectAttempts(true);
        theoryDatabase.deleteAllTestLogs();
        theoryDatabase.deleteAllQuestionLogs();

        HptDatabaseHelper hptDatabaseHelper = new HptDatabaseHelper(context);
        // Scores kept by HptDatabaseHelper are reset as well, separately from the theory database.
        hptDatabaseHelper.resetUserScores();

        // One timestamp is both saved locally and sent to the cloud function, so both sides record
        // the same reset time.
        long lastResetStatisticsTimeStamp = AppHelper.getCurrentAppleTimestamp();
        // commit writes synchronously, so the reset time and the upload flag are stored before the
        // remote call starts; app_settings_need_upload marks the settings for a later upload.
        appSettings.edit()
                .putLong("statistics_last_reset_time", lastResetStatisticsTimeStamp)
                .putBoolean("app_settings_need_upload", true)
                .commit();

        // Only signed-in users get the remote reset. A failure is logged, but the local reset is
        // not undone.
        if (AppHelper.isSignedIn()) {
            FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance();
            Task<String> resetStatisticsTask = MainActivity.firebaseFunctionResetStatistics(firebaseFunctions, lastResetStatisticsTimeStamp);
            resetStatisticsTask.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        AppHelper.logEvent(context, "firebaseFunctionResetStatistics() was not successful");
                        Log.w("firestore_tag", "firebaseFunctionResetStatistics() was not successful");
                    }
                }
            });
        }
    }

    /**
     * Follows the same steps as resetStatistics, except that the timestamp is returned by
     * TheoryDatabase.resetFlagsNow, which also receives the preferences.
     */
    public static void resetFlags(final Context context) {
        SharedPreferences appSettings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean arePrimaryCategoriesChosen = appSettings.getBoolean("are_primary_categories_chosen", true);

        TheoryDatabase theoryDatabase = new TheoryDatabase(context, arePrimaryCategoriesChosen);
        long lastResetFlagsTimeStamp = theoryDatabase.resetFlagsNow(appSettings);

        appSettings.edit()
                .putLong("flags_last_reset_time", lastResetFlagsTimeStamp)
                .putBoolean("app_settings_need_upload", true)
                .commit();

        // The remote flag reset is started without waiting for it, and a failure is only logged.
        if (AppHelper.isSignedIn()) {
            FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance();
            Task<String> resetFlagsTask = MainActivity.firebaseFunctionResetFlags(firebaseFunctions, lastResetFlagsTimeStamp);
            resetFlagsTask.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        AppHelper.logEvent(context, "firebaseFunctionResetFlags() was not successful");
                        Log.w("firestore_tag", "firebaseFunctionResetFlags() was not successful");
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored whenever the user comes back to this
        // screen.
        mainListener.setScreenTitle("Settings", false);

        // The status circle is tinted with the colour resource AppHelper picks from the stored
        // settings, refreshed each time the screen resumes.
        int cellColour = AppHelper.getCellColor(appSettings);
        Drawable statusCircleDrawable = statusCircleImageView.getDrawable();
        DrawableCompat.setTint(statusCircleDrawable, ContextCompat.getColor(getActivity(), cellColour));

        // Guarded because firebaseAnalytics is null when analytics was off at view creation.
        if (analyticsEnabled) {
            firebaseAnalytics.setCurrentScreen(getActivity(), "Settings View", this.getClass().getSimpleName());
        }
        AppHelper.logEvent(getActivity(), "Settings View");

        boolean isVoiceOverEnabled = appSettings.getBoolean("voice_over_enabled", false);
        if (isVoiceOverEnabled) {
            voiceOverEnabledTextView.setText("ON");
        } else {
            voiceOverEnabledTextView.setText("OFF");
        }

        // Privacy choices are kept in pairs: a pending new value and an active current value, each
        // defaulting to true. For example, current true with new false makes
        // isAnalyticsPermissionInactive true.
        boolean isAnalyticsEnabledNewValue = appSettings.getBoolean("analytics_enabled_new_value", true);
        boolean isAnalyticsEnabledCurrentValue = appSettings.getBoolean("analytics_enabled_current_value", true);
        boolean isCrashReportEnabledNewValue = appSettings.getBoolean("crash_reports_enabled_new_value", true);
        boolean isCrashReportEnabledCurrentValue = appSettings.getBoolean("crash_reports_enabled_current_value", true);

        boolean isAnalyticsPermissionInactive = (isAnalyticsEnabledCurrentValue != isAnalyticsEnabledNewValue);
        boolean isCrashReportPermissionInactive = (isCrashReportEnabledCurrentValue != isCrashReportEnabledNewValue);
        // The new values are copied into the current ones before the dialog shows, so the prompt
        // appears once per change even if the user declines to quit. The analyticsEnabled field of
        // this fragment is left as it was.
        if (isAnalyticsPermissionInactive || isCrashReportPermissionInactive) {
            appSettings.edit()
                    .putBoolean("analytics_enabled_current_value", isAnalyticsEnabledNewValue)
                    .putBoolean("crash_reports_enabled_current_value", isCrashReportEnabledNewValue)
                    .apply();

            // Quitting finishes the activity and then ends the process, so the new privacy choices
            // are read fresh on the next start.
            DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Quit application
                    getActivity().finish();
                    Runtime.getRuntime().exit(0);
                }
            };
            DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            AlertDialog restartDialog = AppHelper.createPrivacySettingsDialog(getActivity(), positiveClickListener, negativeClickListener);
            restartDialog.show();
        }
    }

    /**
     * The positive button runs resetStatistics on the UI thread before it dismisses the dialog.
     */
    private AlertDialog buildResetStatisticsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(AppResourceIds.StringRes.reset_statistics_dialog_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetStatistics(getActivity());

                        dialog.dismiss();
                    }
                })
                .create();
        // An AlertDialog's buttons can only be fetched once it is shown, so their accent tint is
        // applied in onShow rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
            }
        });
        return dialog;
    }

    /**
     * Works like buildResetStatisticsDialog, but its Clear button runs resetFlags instead.
     */
    private AlertDialog buildClearFlagsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(AppResourceIds.StringRes.clear_all_flags_dialog_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetFlags(getActivity());

                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getThemeAccentColor(getActivity()));
            }
        });
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The casts throw ClassCastException if the activity lacks either interface; a context
        // that is not an Activity leaves both fields unset.
        if (context instanceof Activity) {
            mainListener = (StartScreenListener) context;
            shareRequester = (UnlockFullVersionFragment.ShareRequester) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mainListener = null;
        shareRequester = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onPrepareOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides four host menu items on this screen. Each must exist in the menu, since findItem
        // returns null for a missing item and setVisible would then throw.
        MenuItem infoItem = menu.findItem(AppResourceIds.IdRes.info_item);
        infoItem.setVisible(false);

        MenuItem actionSearch = menu.findItem(AppResourceIds.IdRes.action_search);
        actionSearch.setVisible(false);

        MenuItem learningCurveItem = menu.findItem(AppResourceIds.IdRes.learning_curve_menu_item);
        learningCurveItem.setVisible(false);

        MenuItem caseStudiesInfoItem = menu.findItem(AppResourceIds.IdRes.case_studies_info_item);
        caseStudiesInfoItem.setVisible(false);


        // Also turns off the host toolbar while settings are shown; this needs mainListener, so it
        // only works while attached.
        mainListener.setToolbarEnabled(false);

        super.onPrepareOptionsMenu(menu);
    }
}
