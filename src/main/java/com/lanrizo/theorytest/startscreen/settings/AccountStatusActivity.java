/*
 * Shows the Firebase user's account state and offers only the actions that fit it: sign in, resend
 * the verification email, sync now and sign out. onCreate only binds views. onResume rebuilds
 * every row's visibility, text and click listener from the current user each time the screen
 * returns, so a recreate() after sign-out shows the signed-out layout. An unverified user is
 * signed out at once. A verified user confirms through createSignOutDialog, whose positive button
 * runs signOut to push settings, sign out and reset local data. onActivityResult handles request
 * code 3004, the result of the sign-in flow.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.SettingsSyncManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

public class AccountStatusActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * The shared "app_settings" store. It is read for the sync status colour and message, and
     * signOut removes account-specific keys from it.
     */
    private SharedPreferences preferences;
    private TextView accountTextView;
    private ImageView statusCircleImageView;
    private RelativeLayout signInLayout;
    private View signInDivider;
    private RelativeLayout userLayout;
    private View userDivider;
    private TextView userTextView;
    private RelativeLayout emailLayout;
    private View emailDivider;
    private TextView emailTextView;
    private TextView syncInfoTextView;
    private RelativeLayout resendEmailLayout;
    private RelativeLayout syncNowLayout;
    private View signOutDivider;
    private RelativeLayout signOutLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResourceIds.LayoutRes.activity_account_status);

        toolbar = findViewById(AppResourceIds.IdRes.toolbar);

        // The up arrow behaves exactly like the back button.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // This is the same "app_settings" file that PrivacyPolicySettingsActivity uses.
        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);

        accountTextView = findViewById(AppResourceIds.IdRes.account_textview);
        statusCircleImageView = findViewById(AppResourceIds.IdRes.status_circle_imageview);
        signInLayout = findViewById(AppResourceIds.IdRes.sign_in_layout);
        signInDivider = findViewById(AppResourceIds.IdRes.sign_in_layout_divider);
        userLayout = findViewById(AppResourceIds.IdRes.user_layout);
        userDivider = findViewById(AppResourceIds.IdRes.user_layout_divider);
        userTextView = findViewById(AppResourceIds.IdRes.user_textview);
        emailLayout = findViewById(AppResourceIds.IdRes.email_layout);
        emailDivider = findViewById(AppResourceIds.IdRes.email_layout_divider);
        emailTextView = findViewById(AppResourceIds.IdRes.email_textview);
        syncInfoTextView = findViewById(AppResourceIds.IdRes.sync_info_textview);
        resendEmailLayout = findViewById(AppResourceIds.IdRes.resend_verification_email_layout);
        syncNowLayout = findViewById(AppResourceIds.IdRes.sync_now_layout);
        signOutDivider = findViewById(AppResourceIds.IdRes.sign_out_divider);
        signOutLayout = findViewById(AppResourceIds.IdRes.sign_out_layout);
    }

    // When the activity is inserted back on the screen, set the title again
    @Override
    protected void onResume() {
        super.onResume();

        // The user is read on every resume rather than cached, so a sign-in or sign-out that
        // finished while the screen was away is reflected.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Without a user the flag is false, but every branch that reads it is also guarded by user
        // != null.
        final boolean currentUserVerified;
        if (user != null) {
            currentUserVerified = user.isEmailVerified();
        } else {
            currentUserVerified = false;
        }

        toolbar.setTitle("Account");

        // A long press on the account title opens UserIdActivity, which shows the raw Firebase
        // uid.
        accountTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(AccountStatusActivity.this, UserIdActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // This is a colour resource id, not a colour value; ContextCompat.getColor resolves it
        // when tinting below.
        int indicatorColor = AppHelper.getCellColor(preferences);

        if (user != null) {
            // Then hide the sign in layout
            signInLayout.setVisibility(View.GONE);
            signInDivider.setVisibility(View.GONE);
        } else {
            // Then make the sign in layout visible
            signInLayout.setVisibility(View.VISIBLE);
            signInDivider.setVisibility(View.VISIBLE);

            signInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.startSignIn(AccountStatusActivity.this);
                }
            });
        }

        if (user != null) {
            userLayout.setVisibility(View.VISIBLE);
            userDivider.setVisibility(View.VISIBLE);
            userTextView.setText(user.getDisplayName());
        } else {
            userLayout.setVisibility(View.GONE);
            userDivider.setVisibility(View.GONE);
        }

        // Tint the status circle
        Drawable drawable = statusCircleImageView.getDrawable();
        // The status circle's tint follows the stored sync status, so it updates on every resume.
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, indicatorColor));


        if (user != null) {
            emailLayout.setVisibility(View.VISIBLE);
            emailDivider.setVisibility(View.VISIBLE);
            emailTextView.setText(user.getEmail());
        } else {
            emailLayout.setVisibility(View.GONE);
            emailDivider.setVisibility(View.GONE);
        }

        // Message priority: a partial sync status wins over everything. Otherwise verification
        // chooses between "working correctly" and "verify your email".
        if (user != null) {
            syncInfoTextView.setVisibility(View.VISIBLE);
            if (!AppHelper.isFirestoreMigrated(preferences)) {
                if (currentUserVerified) {
                    syncInfoTextView.setText(AppResourceIds.StringRes.sync_is_working_correctly);
                } else {
                    syncInfoTextView.setText(AppResourceIds.StringRes.you_need_to_verify_your_email);
                }
            } else {
                syncInfoTextView.setText(AppResourceIds.StringRes.sync_is_working_partially);
            }
        } else {
            syncInfoTextView.setVisibility(View.GONE);
        }

        // The resend row appears only for a signed-in user whose email is unverified. Its listener
        // uses the user object read in this resume.
        if (user != null) {
            if (currentUserVerified) {
                resendEmailLayout.setVisibility(View.GONE);
            } else {
                resendEmailLayout.setVisibility(View.VISIBLE);

                resendEmailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On failure only an event is logged; the user sees no message.
                        user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // Notify the user via a message and a log event
                                    AppHelper.logEvent(AccountStatusActivity.this, "Verification email resent");
                                    Toast.makeText(AccountStatusActivity.this,
                                            "Verification email resent", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Notify via a log event
                                    AppHelper.logEvent(AccountStatusActivity.this, "Resend verification email: error");
                                }
                            }
                        });
                    }
                });
            }
        } else {
            resendEmailLayout.setVisibility(View.GONE);
        }

        // Sync now is offered only to verified users.
        if (user != null) {
            if (currentUserVerified) {
                syncNowLayout.setVisibility(View.VISIBLE);
                syncNowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                        SettingsSyncManager settingsSyncManager = new SettingsSyncManager(AccountStatusActivity.this, firestore);
                        // A new SettingsSyncManager is made for each click, and pull is called
                        // before push. Whether push waits for pull depends on SettingsSyncManager.
                        settingsSyncManager.startSync();
                        settingsSyncManager.syncAll();
                    }
                });
            } else {
                syncNowLayout.setVisibility(View.GONE);
            }
        } else {
            syncNowLayout.setVisibility(View.GONE);
        }


        if (user != null) {
            signOutDivider.setVisibility(View.VISIBLE);
            signOutLayout.setVisibility(View.VISIBLE);
            signOutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Unverified users are signed out directly, verified users are asked first
                    if (!user.isEmailVerified()) {
                        AuthUI.getInstance()
                                .signOut(AccountStatusActivity.this)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            AppHelper.logEvent(AccountStatusActivity.this, "Sign out: success");
                                            AppHelper.onUserSignedOut(AccountStatusActivity.this);
                                            // recreate() runs onCreate and onResume again, so the
                                            // rows switch to the signed-out layout.
                                            recreate();
                                        } else {
                                            AppHelper.logEvent(AccountStatusActivity.this, "Sign out: error");
                                        }
                                    }
                                });
                    } else {
                        AccountStatusActivity.this.createSignOutDialog(AccountStatusActivity.this).show();
                    }
                }
            });
        } else {
            signOutDivider.setVisibility(View.GONE);
            signOutLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Runs only from the confirmation dialog. Settings are pushed before AuthUI.signOut is called,
     * while the user is still signed in. Local cleanup runs only when sign-out succeeds; on
     * failure nothing local is changed.
     */
    private void signOut() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        SettingsSyncManager settingsSyncManager =
                new SettingsSyncManager(AccountStatusActivity.this, firestore);
        settingsSyncManager.syncAll();

        AuthUI.getInstance()
                .signOut(AccountStatusActivity.this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppHelper.logEvent(AccountStatusActivity.this, "Sign out: success");
                            AppHelper.onUserSignedOut(AccountStatusActivity.this);

                            // Clean up the persistent data
                            SharedPreferences.Editor editor = preferences.edit();

                            // Clean up the last reset times
                            editor.remove("statistics_last_reset_time").remove("flags_last_reset_time");
                            // Clean up the current version of the user on Firestore
                            editor.remove("max_firestore_version");
                            // Clean up the sharing_url
                            editor.remove("sharing_url");

                            // Clean up the semi-persistent db
                            boolean arePrimaryCategoriesChosen = preferences.getBoolean(
                                    "are_primary_categories_chosen", true);
                            // The helper gets the stored "are_primary_categories_chosen" flag,
                            // which is true when the key is absent.
                            TheoryDatabase dbHelper = new TheoryDatabase(AccountStatusActivity.this,
                                    arePrimaryCategoriesChosen);
                            // Each store is cleared and then refilled, semi-persistent first, so
                            // the tables are repopulated rather than left empty.
                            dbHelper.clearSemiPersistentData();

                            // Re-fill the semi-persistent db
                            dbHelper.fillSemiPersistentData(true);

                            // Clean up the persistent db
                            dbHelper.clearPersistentData();

                            // Re-fill the persistent db
                            dbHelper.fillPersistentData();

                            // The key removals queued on editor are committed only here, after the
                            // database reset; apply writes them asynchronously.
                            editor.apply();

                            recreate();
                        } else {
                            AppHelper.logEvent(AccountStatusActivity.this, "Sign out: error");
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the sign in flow
        if (requestCode == MainActivity.SIGN_IN_REQUEST_CODE) {

            // User successfully signed in
            if (resultCode == RESULT_OK) {

                // Send a verification email to a user whose email is not verified yet
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                // A verification email goes out only for a signed-in user whose email is not yet
                // verified.
                if ((user != null) && (!user.isEmailVerified())) {
                    user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Notify the user via a message and a log event
                                AppHelper.logEvent(AccountStatusActivity.this, "Verification email sent");
                                Toast.makeText(AccountStatusActivity.this,
                                        "Verification email sent", Toast.LENGTH_SHORT).show();
                            } else {
                                AppHelper.logEvent(AccountStatusActivity.this, "Sending verification email: error");
                            }
                        }
                    });
                }
            }

            // Runs whether or not the result was RESULT_OK, so the sign-in flow is always closed
            // off. Any other request code goes to the superclass.
            AppHelper.updateZendeskIdentity(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the dialog but does not show it; the caller must call show(). Passing the context in
     * lets the button colours come from that context's theme.
     */
    public AlertDialog createSignOutDialog(final Context context) {

        // Create an alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Settings for the alert dialog builder
        builder.setTitle("Sign out");
        builder.setMessage("All of your progress will be removed from this app, and you will need to sign in again to restore it.");
        // signOut only starts asynchronous work, so the dialog is dismissed at once without
        // waiting for the result.
        builder.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                signOut();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create an AlertDialog from the builder
        final AlertDialog dialog = builder.create();

        // Set listener to the dialog's buttons so that they reflect the app's theme settings
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // AlertDialog buttons are available from getButton only once the dialog has been
            // shown, which is why the colours are set in an OnShowListener.
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        AppHelper.getThemeAccentColor(context));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        AppHelper.getThemeAccentColor(context));
            }
        });

        return dialog;
    }
}
