/*
 * Lets the user turn analytics and crash reports on or off, and opens the privacy policy text.
 * Each switch is loaded from and written back to "app_settings" under its own "_new_value" key,
 * with true as the default when the key is missing. The theme is chosen before the layout is
 * inflated, and the toolbar title is set again on each resume.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;

public class PrivacyPolicySettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private SharedPreferences preferences;
    private Switch analyticsSwitch;
    private Switch crashReportsSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If the night mode is on
        if (AppHelper.isNightModeOn(this)) {
            // Then switch to the dark theme
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        } else {
            // Either theme must be set before setContentView, so the views are inflated with it.
            setTheme(AppHelper.getSelectedThemeResId(this));
        }

        setContentView(AppResourceIds.LayoutRes.activity_privacy_policy_settings);

        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);

        toolbar = findViewById(AppResourceIds.IdRes.toolbar);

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

        analyticsSwitch = findViewById(AppResourceIds.IdRes.analytics_switch);
        // A missing key counts as enabled, so analytics stay on until the user turns them off.
        boolean isAnalyticsEnabled = preferences.getBoolean("analytics_enabled_new_value", true);
        analyticsSwitch.setChecked(isAnalyticsEnabled);
        // The listener is attached after setChecked, so loading the initial state never writes
        // back to preferences.
        analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes only when the stored value differs. For example, if "true" is stored and
                // the switch reports true, nothing is written.
                if (preferences.getBoolean("analytics_enabled_new_value", true) != isChecked) {
                    preferences.edit().putBoolean("analytics_enabled_new_value", isChecked).apply();
                }
            }
        });

        // Same load-then-listen pattern as analytics, under the crash-reports key.
        crashReportsSwitch = findViewById(AppResourceIds.IdRes.crash_reports_switch);
        boolean isCrashReportsEnabled = preferences.getBoolean("crash_reports_enabled_new_value", true);
        crashReportsSwitch.setChecked(isCrashReportsEnabled);
        crashReportsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (preferences.getBoolean("crash_reports_enabled_new_value", true) != isChecked) {
                    preferences.edit().putBoolean("crash_reports_enabled_new_value", isChecked).apply();
                }
            }
        });

        // Privacy Policy layout
        RelativeLayout privacyPolicyLayout = findViewById(AppResourceIds.IdRes.privacy_policy_layout);
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrivacyPolicySettingsActivity.this, PrivacyPolicyTextActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbar.setTitle("Privacy Center");
    }
}
