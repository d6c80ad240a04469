/*
 * Shows the privacy policy by loading the bundled privacy.html asset into a WebView. It uses the
 * same night-mode theme choice and up navigation as the privacy settings screen.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;

public class PrivacyPolicyTextActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the night mode is on
        if (AppHelper.isNightModeOn(this)) {
            // Then switch to the dark theme
            setTheme(AppResourceIds.StyleRes.DarkTheme);
        } else {
            // The theme is applied before setContentView so the layout is inflated with it.
            setTheme(AppHelper.getSelectedThemeResId(this));
        }

        setContentView(AppResourceIds.LayoutRes.activity_privacy_policy_text);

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

        WebView privacyWebview = findViewById(AppResourceIds.IdRes.privacy_policy_webview);
        privacyWebview.loadUrl("file:///android_asset/privacy.html");

    }

    // When the activity is inserted back on the screen, set the title again
    @Override
    protected void onResume() {
        super.onResume();

        // The title is applied again each time the screen returns.
        toolbar.setTitle("Privacy Policy");
    }
}
