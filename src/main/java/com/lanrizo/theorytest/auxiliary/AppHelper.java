/*
 * Gathers static helpers used across the app. These include themed AlertDialog builders, intents
 * that open store listings, email apps and social pages, and theme and night-mode settings kept in
 * the "app_settings" shared preferences. It also covers notifications with a reminder alarm, a
 * private append-only log file, and a JSON file of referral links keyed by category. Every
 * AlertDialog builder creates the dialog first and tints its buttons from an OnShowListener with
 * the theme accent colour, because buttons only exist once the dialog is shown. The referral
 * helpers load the whole link list, change it and rewrite the file, and the rest cover hashing,
 * random ids, offset timestamps and a help-centre identity tied to the signed-in Firebase user.
 */
package com.lanrizo.theorytest.auxiliary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanrizo.hptlibrary.db.HptDatabaseHelper;
import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.SettingsSyncManager;
import com.lanrizo.theorytest.startscreen.StartScreenListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.helpcenter.SimpleArticle;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.ViewArticleActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper class with static methods.
 */
public class AppHelper {
    /**
     * Reads the colorAccent attribute through obtainStyledAttributes and returns it as an ARGB
     * int. The getColor fallback of 0 is returned when the attribute does not resolve to a colour.
     * The TypedArray must be recycled after the read because the framework reuses these arrays.
     */
    public static int getThemeAccentColor(Context context) {
        // resolve theme color for children
        TypedValue accentColorValue = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(accentColorValue.data, new int[]{AppResourceIds.AttrRes.colorAccent});
        int themeAccentColor = typedArray.getColor(0, 0);
        typedArray.recycle();

        return themeAccentColor;
    }

    /**
     * Builds a titled help dialog whose message is the given string resource and whose only
     * button, Cancel, dismisses it; the dialog is returned unshown, so the caller must call
     * show().
     */
    public static AlertDialog createHelpDialog(final Context context, int stringResource) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setTitle("Help")
                .setMessage(stringResource)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Buttons are tinted on show because getButton returns null until the dialog has actually
        // been shown; the same pattern recurs in every AlertDialog builder below.
        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    /**
     * Assembles the mock-test info text from string resources. It appends a full-version prompt
     * and adds a Full version button only when some categories are still locked, found by
     * comparing total and unlocked counts from a TheoryDatabase opened for the stored category
     * selection.
     */
    public static AlertDialog createMockTestInfoDialog(final Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        // mock test string
        long timeInMinutes = TimeUnit.SECONDS.toMinutes(5400L);
        if ("adiWithHpt".startsWith("adi")) {
            stringBuilder.append(context.getString(AppResourceIds.StringRes.adi_mock_test_help_string));
        } else {
            stringBuilder.append(String.format(context.getString(AppResourceIds.StringRes.default_mock_test_help_string), 100, timeInMinutes, 85,
                    85));
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The category selection defaults to true when the preference was never written, so a
        // fresh install opens the database with primary categories.
        boolean arePrimaryCategoriesChosen = sharedPreferences.getBoolean("are_primary_categories_chosen", true);
        TheoryDatabase theoryDatabase = new TheoryDatabase(context, arePrimaryCategoriesChosen);

        int categoryCount = theoryDatabase.categoryCount();
        int unlockedCategoryCount = theoryDatabase.unlockedCategoryCount();

        // buy full version string
        if (categoryCount != unlockedCategoryCount) {
            stringBuilder.append('\n').append('\n').append(context.getString(AppResourceIds.StringRes.mock_test_help_invest_in_full_version));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Mock Test info")
                .setMessage(stringBuilder.toString())
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The same condition controls the positive button, so the full-version text and the button
        // always appear together or not at all.
        if (categoryCount != unlockedCategoryCount) {
            builder.setPositiveButton("Full version", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The click only hands off to MainActivity's blocked-practice handler; from
                    // any other kind of context the listener does nothing itself.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).onPracticeBlocked();
                        dialog.dismiss();
                    }
                }
            });
        }

        final AlertDialog infoDialog = builder.create();

        // On show, the title and message views are centred; both lookups are null-checked because
        // findViewById can return null.
        infoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // center title
                TextView alertTitle = infoDialog.findViewById(AppResourceIds.IdRes.alertTitle);
                if (alertTitle != null) {
                    alertTitle.setGravity(Gravity.CENTER);
                }
                // center message
                TextView alertMessage = infoDialog.findViewById(android.R.id.message);
                if (alertMessage != null) {
                    alertMessage.setGravity(Gravity.CENTER);
                }

                infoDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));

                // The positive button is null when the dialog was built without it, which happens
                // when all categories are unlocked, hence the check before tinting.
                Button button = infoDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(AppHelper.getThemeAccentColor(context));
                }
            }
        });

        return infoDialog;
    }

    /**
     * This builder and the nine after it differ only in the message resource: Cancel dismisses and
     * is tinted on show, and none has a title.
     */
    public static AlertDialog createInstallGooglePlayDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.install_google_play_app)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createInternalErrorDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.internal_error)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createGooglePlayErrorDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.google_play_error)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createBillingV3NotSupportedDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.billing_v3_not_supported)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createAmazonAppstoreErrorDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.amazon_appstore_error)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createAmazonBillingNotSupportedDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.amazon_billing_not_supported)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createAmazonBillingWaitingDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.amazon_billing_waiting_for_response)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createAmazonSignInDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.sign_in_to_apt_amazon_account)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createFacebookErrorDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.facebook_error)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    public static AlertDialog createFacebookLinkSharingDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.facebook_link_sharing_not_supported)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    /**
     * Unlike the error dialogs, this one acknowledges with a positive OK button, so the positive
     * button is the one that gets tinted.
     */
    public static AlertDialog createDatabaseUpdatedDialog(final Context context) {
        AlertDialog helpDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.database_updated)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                helpDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return helpDialog;
    }

    /**
     * Opens this app's own store listing through the market scheme; the activity query first
     * checks that some installed app can handle the URI, and a toast is shown instead when none
     * can.
     */
    public static void openGooglePlayListing(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent start from a non-activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Google Play not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lookup as the Google Play opener, using a web listing URL built from this package name;
     * any handler, a browser included, satisfies the query.
     */
    public static void openAmazonAppstoreListing(Context context) {
        Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Amazon Client not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Searches the store for the publisher's apps; the query string is passed into the URI exactly
     * as written.
     */
    public static void openGooglePlayPublisherPage(Context context) {
        Uri uri = Uri.parse("market://search?q=pub:Example Publisher");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Google Play not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches the named package when it is installed. Otherwise it builds a store intent, an amzn
     * listing for Amazon builds or a market listing elsewhere, and starts it only if something can
     * handle it.
     */
    public static void openOrInstallApp(Context context, String packageName, String referrer) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // A null launch intent means the package is not installed or has no launcher activity.
        if (intent == null) {
            if (MainActivity.isAmazonBuild(context)) {
                // Bring user to Amazon store listing
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
            } else {
                // bring user to the market listing, with the referrer when one is given
                final Uri uri;
                if (!TextUtils.isEmpty(referrer)) {
                    uri = Uri.parse("market://details?id=" + packageName + "&referrer=" + referrer);
                } else {
                    uri = Uri.parse("market://details?id=" + packageName);
                }
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
        }

        // Both the launch intent and the store intent pass through the same handler check, so a
        // device without the store app gets the short toast.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Action is not supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the id directly to the fixed URL prefix and starts a VIEW intent, with no lookup for
     * a handler first.
     */
    public static void openFacebookPage(Context context, String facebookId) {
        final String FACEBOOK_URL = "https://www.facebook.com/n/?";
        String urlToCall = FACEBOOK_URL + facebookId;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlToCall));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows a new FeedbackDialogFragment under a fixed tag on the activity's support fragment
     * manager.
     */
    public static void showFeedbackDialog(AppCompatActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
        feedbackDialogFragment.show(fragmentManager, "feedback_dialog_fragment");
    }

    /**
     * Composes a support email to a fixed address. SENDTO with a mailto URI limits the choice to
     * email apps. The body is the caller's text followed by device maker, model and Android
     * version, plus an app version line when package info resolves.
     */
    public static void sendSupportEmail(Context context, String reportText) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@helpdesk.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(AppResourceIds.StringRes.report_a_problem_title));
        String problemReportText = reportText + "\n\n\n" +
                "Important information for technical support:\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        // adding app version if available
        try {
            // A missing package entry only drops the version line; the email is still offered.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            problemReportText = problemReportText + "\n" + "App version: " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, problemReportText);
        // must set FLAG_ACTIVITY_NEW_TASK to start activity from non-activity context
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The chooser is only started when an email app exists; otherwise a toast says none was
        // found.
        if (context.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        } else {
            Toast.makeText(context, "No email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an HTML email listing store links per platform and hands it to an email app. The iOS
     * section is always present, the Mac section only when its id is non-empty, and the Android
     * section always carries both passed URLs unchanged.
     */
    public static void shareAppLinksByEmail(Context context,
                                            String iosAppName,
                                            String iosCarSmallId,
                                            String macOsCarSmallId,
                                            String googlePlayUrl,
                                            String amazonUrl) {
        // An empty mailto address leaves the recipient for the user to fill in.
        Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, iosAppName);
        StringBuilder shareMessageBuilder = new StringBuilder();
        shareMessageBuilder.append("<h2>").append(iosAppName).append("</h2>\n");
        shareMessageBuilder.append("<b>For your iPhone/iPad</b><br/>");
        // The iOS id goes into both an App Store scheme link and a web link, each with the same
        // query tail ending ct=android; the Mac links below use mt=12 instead of mt=8.
        shareMessageBuilder.append("View <a href=\"itms-apps://itunes.apple.com/gb/app/id").append(iosCarSmallId).append("?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append("android").append("\">on the App Store</a><br/>");
        shareMessageBuilder.append("View <a href=\"https://itunes.apple.com/gb/app/id").append(iosCarSmallId).append("?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append("android").append("\">in web browser</a><br/><br/>");
        if (!TextUtils.isEmpty(macOsCarSmallId)) {
            shareMessageBuilder.append("<b>For your Mac</b><br/>");
            shareMessageBuilder.append("View <a href=\"macappstore://itunes.apple.com/gb/app/id").append(macOsCarSmallId).append("?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append("android").append("\">on the Mac App Store</a><br/>");
            shareMessageBuilder.append("View <a href=\"https://itunes.apple.com/gb/app/id").append(macOsCarSmallId).append("?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append("android").append("\">in web browser</a><br/><br/>");
        }
        shareMessageBuilder.append("<b>For your Android</b><br/>");
        shareMessageBuilder.append("View <a href=\"").append(googlePlayUrl).append("\">on Google Play</a><br/>");
        shareMessageBuilder.append("View <a href=\"").append(amazonUrl).append("\">on Amazon</a><br/>");

        String shareMessage = shareMessageBuilder.toString();

        // The HTML is converted to a Spanned so email apps receive styled text with clickable
        // links rather than raw tags.
        shareIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(shareMessage));

        // must set FLAG_ACTIVITY_NEW_TASK to start activity from non-activity context
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(shareIntent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(shareIntent, "Send email"));
        } else {
            Toast.makeText(context, "No email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses HTML with the legacy mode on API 24 and later and with the one-argument form before
     * it, so paragraph handling matches on every version.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(html);
        }
    }

    /**
     * Tries the Instagram app first by pinning its package. If that start throws, for example
     * because the app is missing, it retries the web profile without a package, and a toast
     * appears only when that also fails.
     */
    public static void openInstagramProfile(Context context) {
        Uri uri = Uri.parse("http://instagram.com/_u/exampleprofile");
        Intent likeIntent = new Intent(Intent.ACTION_VIEW, uri);

        likeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        likeIntent.setPackage("com.instagram.android");

        try {
            context.startActivity(likeIntent);
        } catch (Exception e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/exampleprofile")));
            } catch (Exception e2) {
                Toast.makeText(context, "Action is not possible", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acknowledgement dialog for missing external storage; OK simply dismisses it.
     */
    public static AlertDialog createNoSdCardDialog(final Context context) {
        AlertDialog noSdCardDialog = new AlertDialog.Builder(context)
                .setTitle(AppResourceIds.StringRes.no_sd_card_found_title)
                .setMessage(AppResourceIds.StringRes.no_sd_card_found_message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        noSdCardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                noSdCardDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return noSdCardDialog;
    }

    /**
     * Retry variant whose Try again and Exit actions both come from the caller; the dialog itself
     * only adds the tint.
     */
    public static AlertDialog createNoSdCardRetryDialog(final Context context,
                                                        DialogInterface.OnClickListener retryListener,
                                                        DialogInterface.OnClickListener exitListener) {
        AlertDialog noSdCardRetryDialog = new AlertDialog.Builder(context)
                .setTitle(AppResourceIds.StringRes.no_sd_card_found_title)
                .setMessage(AppResourceIds.StringRes.no_sd_card_found_message)
                .setPositiveButton("Try again", retryListener)
                .setNegativeButton("Exit the app", exitListener)
                .create();

        noSdCardRetryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                noSdCardRetryDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
                noSdCardRetryDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return noSdCardRetryDialog;
    }

    /**
     * Formats the required size into the message template, so 350 replaces the template's format
     * specifier with 350. A neutral button opens a help-centre article by its numeric id.
     */
    public static AlertDialog createNotEnoughSpaceDialog(final Context context, int requiredSpaceInMegabytes) {
        String message = String.format(context.getString(AppResourceIds.StringRes.not_enough_space_message), requiredSpaceInMegabytes);

        AlertDialog noSdCardDialog = new AlertDialog.Builder(context)
                .setTitle(AppResourceIds.StringRes.not_enough_space_title)
                .setMessage(message)
                .setNeutralButton("Refund guide", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The article is identified only by this id; the title argument is null.
                        SimpleArticle article = new SimpleArticle(115005147553L, null);
                        ViewArticleActivity.startActivity(context, article);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        noSdCardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                noSdCardDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(AppHelper.getThemeAccentColor(context));
                noSdCardDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return noSdCardDialog;
    }

    /**
     * Same two-button shape as the SD-card retry dialog, but with a fixed English message about
     * storage for video files.
     */
    public static AlertDialog createNotEnoughSpaceVideoDialog(final Context context,
                                                              DialogInterface.OnClickListener retryListener,
                                                              DialogInterface.OnClickListener exitListener) {
        AlertDialog noSdCardRetryDialog = new AlertDialog.Builder(context)
                .setTitle("Not enough space")
                .setMessage("There is not enough available storage for video files. You can manage your storage in Settings")
                .setPositiveButton("Try again", retryListener)
                .setNegativeButton("Exit the app", exitListener)
                .create();

        noSdCardRetryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                noSdCardRetryDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
                noSdCardRetryDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return noSdCardRetryDialog;
    }

    /**
     * Both handlers come from the caller: positive for opening the full app, negative for
     * continuing in this one.
     */
    public static AlertDialog createFullVersionInstalledDialog(final Context context,
                                                               DialogInterface.OnClickListener tryOnClickListener,
                                                               DialogInterface.OnClickListener exitOnClickListener) {
        AlertDialog fullVersionInstalledDialog = new AlertDialog.Builder(context)
                .setTitle(AppResourceIds.StringRes.fuller_version_is_installed_title)
                .setMessage(AppResourceIds.StringRes.fuller_version_is_installed_message)
                .setPositiveButton("Open full app", tryOnClickListener)
                .setNegativeButton("Continue to free app", exitOnClickListener)
                .create();

        fullVersionInstalledDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                fullVersionInstalledDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
                fullVersionInstalledDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return fullVersionInstalledDialog;
    }

    /**
     * Privacy notice with a positive Close app button and a neutral Got it button, both handled by
     * the caller.
     */
    public static AlertDialog createPrivacySettingsDialog(final Context context,
                                                          DialogInterface.OnClickListener closeOnClickListener,
                                                          DialogInterface.OnClickListener gotItOnClickListener) {
        AlertDialog fullVersionInstalledDialog = new AlertDialog.Builder(context)
                .setTitle(AppResourceIds.StringRes.privacy_center_new_privacy_settings_dialog_title)
                .setMessage(AppResourceIds.StringRes.privacy_center_new_privacy_settings_dialog_message)
                .setPositiveButton("Close app", closeOnClickListener)
                .setNeutralButton("Got it", gotItOnClickListener)
                .create();

        fullVersionInstalledDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                fullVersionInstalledDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
                fullVersionInstalledDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return fullVersionInstalledDialog;
    }

    /**
     * Install prompt whose Install and Cancel handlers are supplied by the caller.
     */
    public static AlertDialog createHighwayCodeInstallDialog(final Context context,
                                                             DialogInterface.OnClickListener tryOnClickListener,
                                                             DialogInterface.OnClickListener exitOnClickListener) {
        AlertDialog fullVersionInstalledDialog = new AlertDialog.Builder(context)
                .setMessage(AppResourceIds.StringRes.open_highway_code_message)
                .setPositiveButton("Install", tryOnClickListener)
                .setNegativeButton("Cancel", exitOnClickListener)
                .create();

        fullVersionInstalledDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                fullVersionInstalledDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
                fullVersionInstalledDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return fullVersionInstalledDialog;
    }

    /**
     * Reads the stored theme number, defaulting to 3, which getSelectedThemeResId maps to
     * BaseAppTheme and isDefaultTheme treats as the default.
     */
    public static int getSelectedTheme(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        return sharedPreferences.getInt("selected_theme", 3);
    }

    /**
     * Maps theme numbers 1 to 4 to style resources; any other stored number, for example 0 or 7,
     * falls back to BaseAppTheme just like 3.
     */
    public static int getSelectedThemeResId(Context context) {
        int selectedThemeId = getSelectedTheme(context);

        switch (selectedThemeId) {
            case 1:
                return AppResourceIds.StyleRes.WhiteAppTheme;
            case 2:
                return AppResourceIds.StyleRes.YellowAppTheme;
            case 3:
                return AppResourceIds.StyleRes.BaseAppTheme;
            case 4:
                return AppResourceIds.StyleRes.PinkAppTheme;
            default:
                return AppResourceIds.StyleRes.BaseAppTheme;

        }
    }

    /**
     * commit writes synchronously before returning, unlike apply, so the value is on disk when
     * this method ends.
     */
    public static void saveSelectedTheme(Context context, int themeId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("selected_theme", themeId);
        editor.commit();
    }

    /**
     * Generic form of getThemeAccentColor that resolves any colour attribute id the same way,
     * returning 0 when the attribute does not resolve.
     */
    public static int getThemeColor(Context context, int colorId) {
        // resolve theme color for children
        TypedValue colorValue = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(colorValue.data, new int[]{colorId});
        int themeColor = typedArray.getColor(0, 0);
        typedArray.recycle();

        return themeColor;
    }

    /**
     * Uses the same key and default as getSelectedTheme, so an unset preference counts as the
     * default theme; the two defaults must change together.
     */
    public static boolean isDefaultTheme(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        int selectedTheme = sharedPreferences.getInt("selected_theme", 3);

        return selectedTheme == 3;
    }

    /**
     * Stored synchronously with commit; isNightModeOn reads the same key with default false.
     */
    public static void setNightModeOn(Context context, boolean isNightModeOn) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("night_mode_is_on", isNightModeOn);
        editor.commit();
    }

    public static boolean isNightModeOn(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("night_mode_is_on", false);
    }

    /**
     * On Android 8 and later a notification needs an existing channel, so channels are created
     * before posting. Posting again with the fixed id 111 replaces an earlier failure notice
     * rather than adding another.
     */
    public static void showDownloadFailedNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(context);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(111, buildDownloadFailedNotification(context));
    }

    /**
     * Uses the high-importance channel id, which must match the id registered in
     * createNotificationChannels. PRIORITY_HIGH and the vibrate default take effect on versions
     * before channels existed.
     */
    public static Notification buildDownloadFailedNotification(Context context) {
        int notificationColor = Color.parseColor("#607D8B");

        String notificationChannelIdString = "com.lanrizo.theorytest.adiwithhpt.HIGH_IMPORTANCE_CHANNEL_ID";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                notificationChannelIdString)
                .setSmallIcon(AppResourceIds.DrawableRes.ic_coach)
                .setContentTitle("Download failed")
                .setContentText("You can retry by going to Settings and clicking on Restore purchases")
                .setAutoCancel(true)
                .setColor(notificationColor)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH);

        return builder.build();
    }

    /**
     * Schedules the reminder broadcast through AlarmManager at wall-clock time; channels are
     * created first so the later notification can post on Android 8 and later.
     */
    public static void scheduleOneWeekReminder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(context);
        }

        PendingIntent pendingIntent = buildReminderPendingIntent(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // schedule the send event in 5 days or later
        long triggerAtMillis = System.currentTimeMillis() + 5 * 24 * 3600_000;
        // RTC does not wake the device, and set may deliver late; scheduling again with the same
        // PendingIntent cancels and replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
    }

    /**
     * Builds the reminder on the default channel; tapping it opens MainActivity with the boolean
     * one_week_no_use_notification extra set to true.
     */
    public static Notification buildOneWeekReminderNotification(Context context) {
        // Character.toChars turns this supplementary code point into a two-char UTF-16 surrogate
        // pair, which is appended to the content text.
        String text = new String(Character.toChars(0x1F680));
        int notificationColor = Color.parseColor("#607D8B");
        String notificationChannelIdString =
                context.getPackageName() + ".DEFAULT_CHANNEL_ID";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelIdString)
                .setSmallIcon(AppResourceIds.DrawableRes.ic_coach)
                .setContentTitle("THEORY TEST")
                .setContentText("You've been out for a while!  Did you past your test? " + text)
                .setAutoCancel(true)
                .setColor(notificationColor);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("one_week_no_use_notification", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time the notification is built.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    /**
     * Wraps the prebuilt notification and its id 11 in a broadcast to NotificationPublisher. The
     * fixed request code 12 with FLAG_UPDATE_CURRENT makes every call yield the same PendingIntent
     * with refreshed extras. That sameness is what lets AlarmManager replace the alarm instead of
     * adding one.
     */
    public static PendingIntent buildReminderPendingIntent(Context context) {
        Notification notification = buildOneWeekReminderNotification(context);
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 11);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);

        return PendingIntent.getBroadcast(context, 12, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Registers the default and high-importance channels; creating a channel whose id already
     * exists does not duplicate it, so calling this before each notification is fine. Channels
     * exist only on Android 8 and later, and both callers in this class check the version first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String notificationChannelIdString = context.getPackageName() + ".DEFAULT_CHANNEL_ID";
        String channelName = "Default channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel notificationChannel = new NotificationChannel(notificationChannelIdString, channelName, importance);

        // This id is a fixed string, not derived from the package name, and must equal the one
        // buildDownloadFailedNotification uses.
        NotificationChannel highImportanceNotificationChannel = new NotificationChannel("com.lanrizo.theorytest.adiwithhpt.HIGH_IMPORTANCE_CHANNEL_ID",
                "High importance channel",
                NotificationManager.IMPORTANCE_HIGH);

        mNotificationManager.createNotificationChannel(notificationChannel);
        mNotificationManager.createNotificationChannel(highImportanceNotificationChannel);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packagename) {
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Free means the package name contains neither "full" nor "withhpt": a name ending in .withhpt
     * is not free, while one containing neither word is.
     */
    public static boolean isFreeVersion(String packageName) {
        if (packageName.contains("full") || packageName.contains("withhpt")) {
            return false;
        }

        return true;
    }

    /**
     * These are plain substring tests, so a name containing both words counts as both full and
     * withhpt.
     */
    public static boolean isFullVersion(String packageName) {
        return packageName.contains("full");
    }

    public static boolean isWithHptVersion(String packageName) {
        return packageName.contains("withhpt");
    }

    /**
     * Sends the text to Crashlytics first, then appends a timestamped line to the private logs
     * file. An IOException drops only the file write, and try-with-resources closes the writer
     * either way.
     */
    public static void appendLog(Context context, String text) {
        Crashlytics.log(text);
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("logs_file.txt", Context.MODE_APPEND))) {
            // Each line reads as the yyyy-MM-dd HH:mm:ss.SSS timestamp, a colon and a space, the
            // text, then a newline; the English locale keeps digits and separators fixed.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            String dateString = df.format(new Date());
            outputStreamWriter.write(dateString + ": " + text + "\n");
        } catch (IOException e) {
        }
    }

    /**
     * Account and settings events go to the same log as appendLog.
     */
    public static void logEvent(Context context, String text) {
        appendLog(context, text);
    }

    /**
     * Fills the help-centre ticket's multiple-choice field with this app's tags: the platform and
     * the build (theory test alone, or with hazard perception).
     */
    public static void fillMultichoiceField(Activity activity, StringBuilder sb) {
        sb.append("android ");
        // A package containing "withhpt" yields "android theory_test_with_hpt", any other "android
        // theory_test"; no trailing separator is added.
        sb.append(isWithHptVersion(activity.getPackageName()) ? "theory_test_with_hpt" : "theory_test");
    }

    /**
     * Appends the log file line by line into sb, restoring the newline that each readLine strips;
     * a missing or unreadable file adds nothing.
     */
    public static void readLogs(Context context, StringBuilder sb) {
        try {
            InputStream inputStream = context.openFileInput("logs_file.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";

                while ((receiveString = bufferedReader.readLine()) != null) {
                    sb.append(receiveString).append('\n');
                }

                inputStream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // The check covers the whole builder, so "No logs" is added only when sb was empty before
        // the call and the file gave no lines.
        if (sb.length() <= 0) {
            sb.append("No logs");
        }
    }

    /**
     * Replaces any stored link of the same category with newLink, then rewrites the whole JSON
     * list. For stored categories 1, 2, 2 and a new link for 2, the file ends with the category-1
     * link and the new one.
     */
    public static void saveReferralLink(Context context, VideoUrl newLink) {
        try {
            List<VideoUrl> referralLinks = loadReferralLinks(context);

            // Matches are collected first and removed afterwards because removing from the list
            // inside the for-each loop would throw ConcurrentModificationException.
            List<VideoUrl> linksToRemove = new ArrayList<>();

            for (VideoUrl referralLink : referralLinks) {
                if (newLink.getCategoryId() == referralLink.getCategoryId()) {
                    linksToRemove.add(referralLink);
                }
            }

            referralLinks.removeAll(linksToRemove);

            referralLinks.add(newLink);

            Gson gson = new Gson();
            String json = gson.toJson(referralLinks);
            // MODE_PRIVATE truncates the file, so this write replaces the whole previous list.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("lnks2.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the matching link with the largest timestamp, or null when no link has the category;
     * on equal timestamps the strict comparison keeps whichever comes first in the file.
     */
    public static VideoUrl findLatestReferralLink(Context context, int categoryId) {
        List<VideoUrl> referralLinks = loadReferralLinks(context);
        List<VideoUrl> suitableReferrals = new ArrayList<>();
        for (VideoUrl referral : referralLinks) {
            if (referral.getCategoryId() == categoryId) {
                suitableReferrals.add(referral);
            }
        }

        VideoUrl resultReferral = null;

        if (suitableReferrals.size() > 0) {
            resultReferral = suitableReferrals.get(0);
            long timeOfCurrentReferral = resultReferral.getTimestamp();

            // Timestamps 100, 300, 300 pick the second entry: 300 beats 100, and the third 300 is
            // not greater.
            for (int i = 1; i < suitableReferrals.size(); i++) {
                VideoUrl otherReferral = suitableReferrals.get(i);
                if (otherReferral.getTimestamp() > timeOfCurrentReferral) {
                    timeOfCurrentReferral = otherReferral.getTimestamp();
                    resultReferral = otherReferral;
                }
            }
        }

        return resultReferral;
    }

    /**
     * With the clock at 1,000,000 ms the cutoff is 700,000, so a link stamped 700,001 is recent
     * and one stamped exactly 700,000 is not.
     */
    public static boolean isReferralLinkRecent(VideoUrl referralLink) {
        // true when the link's timestamp lies within the last five minutes
        long fiveMinutesBeforeCurrentTime = System.currentTimeMillis() - 5 * 60 * 1000;

        return referralLink.getTimestamp() > fiveMinutesBeforeCurrentTime;
    }

    /**
     * Reads the JSON list written by saveReferralLink. A missing file raises
     * FileNotFoundException, which is an IOException, so the result is then an empty list rather
     * than null.
     */
    public static List<VideoUrl> loadReferralLinks(Context context) {
        List<VideoUrl> referralLinks = new ArrayList<>();

        try {
            InputStream inputStream = context.openFileInput("lnks2.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String receiveString = "";

                // Newlines are re-added between lines; JSON ignores that whitespace, so the parse
                // matches the file content.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    sb.append(receiveString).append('\n');
                }

                inputStream.close();

                String json = sb.toString();

                Gson gson = new Gson();

                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds VideoUrl objects rather than maps.
                Type type = new TypeToken<ArrayList<VideoUrl>>() {
                }.getType();

                // Gson returns null for an empty document, so an empty file keeps the empty list.
                List<VideoUrl> storedLinks = gson.fromJson(json, type);
                if (storedLinks != null) {
                    referralLinks = storedLinks;
                }
            }
        } catch (IOException e) {
        }

        return referralLinks;
    }

    /**
     * Broadcasts a zero-value referral event only for non-free builds with a non-empty referrer
     * string, and returns true in every case.
     */
    public static boolean trackReferralIfNeeded(Context context, String cgiReferrer) {
        if (!TextUtils.isEmpty(cgiReferrer) && !AppHelper.isFreeVersion(context.getPackageName())) {
            AppHelper.broadcastReferralEvent(context, cgiReferrer, 0);
        }

        return true;
    }

    public static void broadcastReferralEvent(Context context, String cgiReferrer, double value) {
        if (TextUtils.isEmpty(cgiReferrer)) {
            return;
        }

        // split takes a regex, but @@@ has no special characters, so it splits on the literal
        // text; a string without @@@ yields a single entry.
        String[] referrers = cgiReferrer.split("@@@");
        List<String> referrersWithoutOtherOEMs = new ArrayList<>(referrers.length);
        for (String referrer : referrers) {
            if (referrer.startsWith("com.lanrizo")) {
                referrersWithoutOtherOEMs.add(referrer);
            }
        }

        StringBuilder referrerString = new StringBuilder();
        // The separator goes after every entry except the last, so no trailing @@@ appears; with
        // no prefixed entries the string stays empty and the loop below sends nothing.
        for (int i = 0; i < referrersWithoutOtherOEMs.size(); i++) {
            String referrer = referrersWithoutOtherOEMs.get(i);
            if (i != referrersWithoutOtherOEMs.size() - 1) {
                referrerString.append(referrer).append("@@@");
            } else {
                referrerString.append(referrer);
            }
        }

        for (String referrer : referrersWithoutOtherOEMs) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lanrizo.broadcast.SEND_EVENT_ACTION_ONE");
            // setPackage limits each broadcast to that one package.
            broadcastIntent.setPackage(referrer);
            broadcastIntent.putExtra("referral_event_value", value);
            broadcastIntent.putExtra("referral_event_referrer", referrerString.toString());
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Logs a referral event to Firebase Analytics with the value in GBP and the raw referrer
     * string, plus a custom "referral" event to Answers without parameters.
     */
    public static void logReferralAnalytics(Context context, double value, String cgiReferrer) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CURRENCY, "GBP");
        params.putDouble(FirebaseAnalytics.Param.VALUE, value);
        params.putString("referrer", cgiReferrer);

        firebaseAnalytics.logEvent("referral", params);
        Answers.getInstance().logCustom(new CustomEvent("referral"));
    }

    public static String getReferrerString(Context context) {
        StringBuilder referrerString = new StringBuilder();
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        String incomingReferrerString = sharedPreferences.getString("referrer_string", "");

        if (!TextUtils.isEmpty(incomingReferrerString)) {
            String[] referrers = incomingReferrerString.split("@@@");
            for (String referrer : referrers) {
                if (referrer.startsWith("com.lanrizo")) {
                    referrerString.append(referrer).append("@@@");
                }
            }
        }

        String packageName = context.getPackageName();
        referrerString.append(packageName);

        return referrerString.toString();
    }

    /**
     * Builds the expected expansion-file path inside the app's OBB directory, shaped
     * main.127.<package>.obb.
     */
    public static String getObbFilePath(Context context) {
        File obbDir = context.getObbDir();
        String obbFileName = "main." + 127 + "." + context.getPackageName() + ".obb";
        String fullObbPath = obbDir.toString() + '/' + obbFileName;

        return fullObbPath;
    }

    /**
     * Path of the extra-videos zip inside the app-specific external Downloads directory.
     */
    public static String getExtraVideosZipPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/cgiExtraVideos.zip";
    }

    /**
     * True when the HptDatabaseHelper counts as many unlocked videos as videos, which includes
     * zero of zero.
     */
    public static boolean isPurchaseComplete(HptDatabaseHelper hptDatabaseHelper) {
        int videosCount = hptDatabaseHelper.countVideos();
        int unlockedVideosCount = hptDatabaseHelper.countUnlockedVideos();

        return videosCount == unlockedVideosCount;
    }

    /**
     * Returns an indeterminate spinner that neither back nor an outside touch can cancel, so the
     * caller must dismiss it itself.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Maps a DownloadManager error code to readable text and always writes it to the app log. It
     * also sends the event to Firebase Analytics unless the stored analytics preference is false,
     * that preference defaulting to true.
     */
    public static void logDownloadFailure(Context context, SharedPreferences sharedPreferences, int cause) {
        String reasonString = null;

        switch (cause) {
            case DownloadManager.ERROR_UNKNOWN:
                reasonString = "Error unknown";
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                reasonString = "File error";
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                reasonString = "An HTTP code was received that download manager can't handle";
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                reasonString = "An error receiving or processing data occurred at the HTTP level";
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                reasonString = "There were too many redirects";
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                reasonString = "There was insufficient storage space";
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                reasonString = "No external storage device was found";
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                reasonString = "Some possibly transient error occurred but we can't resume the download";
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                reasonString = "The requested destination file already exists (the download manager will not overwrite an existing file)";
                break;
            // Code 1010 has no DownloadManager constant here and is matched as a literal.
            case 1010:
                reasonString = "The download has failed because of {NetworkPolicyManager} controls on the requesting application";
                break;
        }

        // A code outside the switch leaves reasonString null, so the log reads "reason
        // string=null" and the analytics text parameter is null.
        AppHelper.appendLog(context, "download failed: reason int=" + cause + "; reason string=" + reasonString);

        boolean isLogAnalyticsOn = sharedPreferences.getBoolean("analytics_enabled_current_value", true);

        if (isLogAnalyticsOn) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putInt("reason_code", cause);
            params.putString("reason_text", reasonString);

            firebaseAnalytics.logEvent("download_failed", params);
        }
    }

    /**
     * Same comparison the mock-test dialog makes: everything counts as unlocked when the counts
     * are equal, including 0 of 0.
     */
    public static boolean isAllContentUnlocked(TheoryDatabase theoryDatabase) {
        int categoryCount = theoryDatabase.categoryCount();
        int unlockedCategoryCount = theoryDatabase.unlockedCategoryCount();

        return categoryCount == unlockedCategoryCount;
    }

    /**
     * Streams the file through MD5 in 8 KB chunks and returns 32 lowercase hex digits. A missing
     * file returns null, while a read error or an absent MD5 provider throws RuntimeException.
     */
    public static String computeMd5(File file) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No MD5 algorithm", e);
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the BigInteger non-negative even when the first digest byte has its
            // top bit set.
            BigInteger bigInt = new BigInteger(1, md5sum);
            // toString(16) drops leading zeros; a digest whose first byte is 0x0f gives only 31
            // digits, which the padding below restores.
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');

            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                // close runs in finally so the stream is released on success and on a read failure
                // alike.
                inputStream.close();
            } catch (IOException e) {
                // swallow exception
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of base with SHA-256 and returns 64 lowercase hex digits; any failure
     * is rethrown as an unchecked RuntimeException.
     */
    public static String sha256Hex(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff undoes sign extension, so byte -1 gives "ff" rather than
                // "ffffffff". A single digit, such as "a" for 0x0a, gets a leading zero to keep
                // two digits per byte.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Draws each character uniformly from the 62 letters and digits using SecureRandom. A length
     * of 0 returns an empty string, and a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String generateRandomId(int length) {
        SecureRandom random = new SecureRandom();
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int alphabetLength = alphabet.length();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabetLength)));
        }
        return sb.toString();
    }

    /**
     * Lowercases with a fixed locale so the comparison is not affected by locale-specific case
     * rules such as the Turkish dotless i.
     */
    public static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);

        return TextUtils.equals(manufacturer, "huawei");
    }

    /**
     * Login error dialog showing the caller's message, with a Done button that dismisses it.
     */
    public static AlertDialog createLoginFailedDialog(final Context context, String message) {
        AlertDialog noSdCardDialog = new AlertDialog.Builder(context)
                .setTitle("Login failed")
                .setMessage(message)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        noSdCardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                noSdCardDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return noSdCardDialog;
    }

    /**
     * Signed in means Firebase reports a current user from its local state; no network call is
     * made.
     */
    public static boolean isSignedIn() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        return firebaseUser != null;
    }

    /**
     * Points the help-centre identity at the current Firebase user, or leaves it anonymous when
     * nobody is signed in.
     */
    public static void updateZendeskIdentity(Context context) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        setZendeskIdentityFromUser(context, firebaseUser);
    }

    /**
     * The stored version defaults to 1; only values above 1, such as 2, count as migrated.
     */
    public static boolean isFirestoreMigrated(SharedPreferences sharedPreferences) {
        int maxFirestoreVersion = sharedPreferences.getInt("max_firestore_version", 1);

        return maxFirestoreVersion > 1;
    }

    /**
     * Returns a colour resource id for a status cell: red when signed out, green when signed in
     * but not migrated, and the selected-cell colour when signed in and migrated.
     */
    public static int getCellColor(SharedPreferences sharedPreferences) {
        if (isSignedIn()) {
            if (isFirestoreMigrated(sharedPreferences)) {
                return AppResourceIds.ColorRes.cellSelectedColor;
            } else {
                return AppResourceIds.ColorRes.compatibleGreenColor;
            }
        }

        return AppResourceIds.ColorRes.compatibleRedColor;
    }

    /**
     * Resets the help-centre identity from whatever user Firebase still reports, normally none
     * after sign-out, and records the sign-out in the app log.
     */
    public static void onUserSignedOut(Context context) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        setZendeskIdentityFromUser(context, firebaseUser);
        AppHelper.appendLog(context, "User signed out");
    }

    /**
     * Seconds elapsed since the reference point 978,307,200 seconds after the Unix epoch; same
     * arithmetic as toAppleTimestamp applied to the current clock.
     */
    public static long getCurrentAppleTimestamp() {
        long appleNumericTimeMillisFrom1970 = 978307200L * 1000L;
        long currentTimeMillis = System.currentTimeMillis();

        return (currentTimeMillis - appleNumericTimeMillisFrom1970) / 1000L;
    }

    /**
     * Converts Unix milliseconds to whole seconds after the 978,307,200-second offset, truncating
     * toward zero. 978,307,201,500 ms becomes 1, and values more than a second before the offset
     * become negative.
     */
    public static long toAppleTimestamp(long currentTimeMillis) {
        long appleNumericTimeMillisFrom1970 = 978307200L * 1000L;

        return (currentTimeMillis - appleNumericTimeMillisFrom1970) / 1000L;
    }

    /**
     * Sets an anonymous identity at once, then for a signed-in user fetches the ID token
     * asynchronously and swaps in a JWT identity when it arrives. Until then, or when the token
     * request fails, the identity stays anonymous and the failure is logged.
     */
    public static void setZendeskIdentityFromUser(final Context context, FirebaseUser firebaseUser) {
        Identity identity = new AnonymousIdentity.Builder().build();
        ZendeskConfig.INSTANCE.setIdentity(identity);
        if (firebaseUser != null) {
            // false asks for the cached token, which Firebase refreshes only when it has expired.
            Task<GetTokenResult> tokenResult = firebaseUser.getIdToken(false);

            tokenResult.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();

                        Identity identity = new JwtIdentity(idToken);
                        ZendeskConfig.INSTANCE.setIdentity(identity);
                    } else {
                        // Error
                        AppHelper.appendLog(context, "Error obtaining token");
                    }
                }
            });
        }
    }

    /**
     * Signed-out users get the sign-in dialog, and signed-in users with a stored sharing URL see
     * it in the invitation dialog. Signed-in users without one start
     * SettingsSyncManager.createSharingUrl and see a still-loading notice.
     */
    public static void showInvitationLinkFlow(final Activity activity,
                                              final StartScreenListener startScreenListener,
                                              final SharedPreferences sharedPreferences) {
        boolean isSignedIn = AppHelper.isSignedIn();

        if (isSignedIn) {
            // The URL is read from preferences on every call, so a value stored under sharing_url
            // later is picked up the next time the flow runs.
            String sharingUrl = sharedPreferences.getString("sharing_url", null);
            if (TextUtils.isEmpty(sharingUrl)) {
                SettingsSyncManager.createSharingUrl(activity, sharedPreferences);
                createLinkLoadingDialog(activity).show();
            } else {
                createInvitationLinkDialog(activity, sharingUrl).show();
            }
        } else {
            createSignInDialog(activity, startScreenListener).show();
        }
    }

    /**
     * Informational OK dialog shown while the sharing URL is still being created.
     */
    public static AlertDialog createLinkLoadingDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Loading")
                .setMessage(AppResourceIds.StringRes.your_invitation_link_is_still_loading)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Shows the URL above an explanatory string. Share Link opens a plain-text share chooser, Copy
     * Link puts the URL on the clipboard and shows a toast, and both then dismiss the dialog.
     */
    public static AlertDialog createInvitationLinkDialog(final Activity activity, final String url) {
        String message = url + "\n\n" + activity.getString(AppResourceIds.StringRes.share_invitation_link_with_your_friends);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Invitation link")
                .setMessage(message)
                .setPositiveButton("Share Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareCompat.IntentBuilder.from(activity)
                                .setType("text/plain")
                                .setChooserTitle("Share URL")
                                .setText(url)
                                .startChooser();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Copy Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Invitation link", url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity, "Link copied", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(activity));
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(AppHelper.getThemeAccentColor(activity));
            }
        });

        return dialog;
    }

    /**
     * Sign in hands control to the start-screen listener's openNavigation and then dismisses;
     * Cancel only dismisses.
     */
    public static AlertDialog createSignInDialog(final Context context, final StartScreenListener startScreenListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Sign in")
                .setMessage(AppResourceIds.StringRes.you_need_to_sign_in_to_get_link)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startScreenListener.openNavigation();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppHelper.getThemeAccentColor(context));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppHelper.getThemeAccentColor(context));
            }
        });

        return dialog;
    }

    /**
     * Inverse of toAppleTimestamp: seconds times 1000 plus the offset, so 1 gives 978,307,201,000
     * ms. Sub-second precision lost in the forward conversion is not recovered.
     */
    public static long fromAppleTimestamp(long appleTimestamp) {
        long appleNumericTimeMillisFrom1970 = 978307200L * 1000L;

        return appleTimestamp * 1000L + appleNumericTimeMillisFrom1970;
    }
}
