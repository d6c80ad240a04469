/*
 * Runs a settings screen that turns spoken voice-over on or off, checks that text-to-speech voice
 * data is installed, starts a TextToSpeech engine, and lets the user pick an English accent and a
 * speech rate. All choices are saved in the "app_settings" preferences. Turning the switch on
 * calls checkTtsData, and its answer comes back through onActivityResult. Only a passing check
 * creates the engine, and onInit then shows the accent and rate controls and either applies the
 * saved accent or picks one. The accent dialog sends a country name back through onResult, which
 * maps it to a code, tries it on the engine and saves it.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;

import java.util.Arrays;
import java.util.Locale;

public class VoiceOverSettingsActivity extends AppCompatActivity implements
    TextToSpeech.OnInitListener, SettingsResultCallback {
  /**
   * Display names that line up by index with accentCodes. The dialog fragment reads them by fixed
   * index 0–8, so their order must match its radio buttons.
   */
  public static final String[] accentNames =
      new String[]{
          "United Kingdom",
          "Ireland",
          "U.S.",
          "Canada",
          "Austrailia",
          "India",
          "Singapore",
          "New Zealand",
          "South Africa"
      };
  /**
   * The seek bar progress is used directly as an index into this array, so the seek bar's highest
   * position must stay at 4 or below.
   */
  public static final float[] speechRates = new float[]{0.25f, 0.5f, 1.0f, 1.5f, 2.0f};
  /**
   * Region codes that are paired with "en" to build locales, e.g. index 0 gives en_GB.
   */
  private static final String[] accentCodes = new String[]{
      "GB",
      "IE",
      "US",
      "CA",
      "AU",
      "IN",
      "SG",
      "NZ",
      "ZA"
  };

  private TextToSpeech tts;
  private boolean ttsReady = false;

  private Toolbar toolbar;
  private Switch voiceOverSwitch;
  private TextView statusTextView;
  private LinearLayout accentLayout;
  private TextView chosenAccentTextView;
  private TextView speechRateLabel;
  private SeekBar speechRateSeekBar;

  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppHelper.isNightModeOn(this)) {
      setTheme(AppResourceIds.StyleRes.DarkTheme);
    } else {
      setTheme(AppHelper.getSelectedThemeResId(this));
    }
    setContentView(AppResourceIds.LayoutRes.activity_voice_over_settings);

    voiceOverSwitch = (Switch) findViewById(AppResourceIds.IdRes.voice_over_switch);
    statusTextView = (TextView) findViewById(AppResourceIds.IdRes.text_to_speech_status_textview);
    accentLayout = (LinearLayout) findViewById(AppResourceIds.IdRes.english_accent_linearlayout);
    chosenAccentTextView = (TextView) findViewById(AppResourceIds.IdRes.chosen_english_accent_textview);
    speechRateLabel = (TextView) findViewById(AppResourceIds.IdRes.speech_rate_label_textview);
    speechRateSeekBar = (SeekBar) findViewById(AppResourceIds.IdRes.speech_rate_seekbar);

    // All voice-over settings share this preference file, under the keys "voice_over_enabled",
    // "chosen_accent" and "chosen_speech_rate".
    prefs = this.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    boolean isVoiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);

    toolbar = (Toolbar) findViewById(AppResourceIds.IdRes.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onBackPressed();
        }
      });
    }

    // The saved state is applied before the listener below is attached, so this call does not fire
    // it, and the first UI state is set up explicitly instead.
    voiceOverSwitch.setChecked(isVoiceOverEnabled);
    if (isVoiceOverEnabled) {
      checkTtsData();
    } else {
      disableVoiceOver();
    }

    voiceOverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Writes only when the stored value differs from the new switch state.
        if (prefs.getBoolean("voice_over_enabled", false) != isChecked) {
          prefs.edit().putBoolean("voice_over_enabled", isChecked).apply();
        }
        if (isChecked) {
          checkTtsData();
        } else {
          disableVoiceOver();
        }
      }
    });

    accentLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This is an empty string before any accent is saved. Both "" and "no accent" map to an
        // empty name, so the dialog then preselects nothing.
        final String accentCode = prefs.getString("chosen_accent", "");
        final String chosenCountry = getAccentName(accentCode);
        FragmentManager fm = getSupportFragmentManager();
        ChooseEnglishAccentDialogFragment
            .newInstance(chosenCountry)
            .show(fm, "chooseEnglishAccentDialogFragment");
      }
    });

    speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // Progress 0..4 maps to a rate, e.g. progress 3 gives 1.5f. Only user drags are saved,
          // so the setProgress call in showSpeechRateControls does not write back.
          final float speechRate = speechRates[progress];
          prefs.edit().putFloat("chosen_speech_rate", speechRate).apply();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    toolbar.setTitle("Voice Over");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 555 is the request code that checkTtsData uses, which ties this result to that check.
    if (requestCode == 555) {
      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        statusTextView.setText(getString(
            AppResourceIds.StringRes.voice_over_preparing));
        // The engine is built only after the data check passes, and onInit on this activity
        // follows asynchronously. An engine from an earlier check is shut down first.
        if (tts != null) {
          tts.shutdown();
        }
        tts = new TextToSpeech(this, this);
      } else {
        statusTextView.setText(getString(
            AppResourceIds.StringRes.voice_over_resources_are_not_found));
        // Opens the platform installer for voice data. No engine is created on this path, so the
        // accent and rate controls stay hidden.
        Intent installIntent = new Intent();
        installIntent.setAction(
            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installIntent);
      }
    }
  }

  @Override
  public void onDestroy() {
    // tts stays null if voice-over was never enabled or if the data check did not pass.
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    super.onDestroy();
  }

  private void checkTtsData() {
    Intent checkTTSIntent = new Intent();
    checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    startActivityForResult(checkTTSIntent, 555);
    // The status is shown right after the check is launched, and the answer arrives later in
    // onActivityResult.
    statusTextView.setText(getString(AppResourceIds.StringRes.voice_over_checking_for_the_presence_of_resources));
  }

  private void disableVoiceOver() {
    statusTextView.setText(getString(AppResourceIds.StringRes.voice_over_if_you_have_reading_difficulties));
    accentLayout.setVisibility(View.GONE);
    hideSpeechRateControls();
  }

  private String getAccentName(String accentCode) {
    // Linear lookup in the matching array, e.g. "CA" gives index 3, which gives "Canada".
    final int index = Arrays.asList(accentCodes).indexOf(accentCode);
    // Unknown codes such as "no accent" have no matching name
    if (index < 0) {
      return "";
    }
    return accentNames[index];
  }

  private void hideSpeechRateControls() {
    speechRateLabel.setVisibility(View.GONE);
    speechRateSeekBar.setVisibility(View.GONE);
  }

  private void showSpeechRateControls() {
    speechRateLabel.setVisibility(View.VISIBLE);
    speechRateSeekBar.setVisibility(View.VISIBLE);
    // Defaults to 1f, which is progress 2, when no rate is saved. Exact float comparison works
    // because stored values only come from speechRates itself. If nothing matches, the progress is
    // left unchanged.
    final float chosenSpeechRate = prefs.getFloat("chosen_speech_rate", 1f);
    for (int i = 0; i < speechRates.length; i++) {
      if (speechRates[i] == chosenSpeechRate) {
        speechRateSeekBar.setProgress(i);
      }
    }
  }

  private void chooseDefaultAccent() {
    // Tries accents in array order and keeps the first one the engine accepts. For example, if
    // en_GB reports missing data and en_IE succeeds, "IE" is saved. Each setLanguage call also
    // switches the engine, so the engine is left on the saved accent.
    for (int i = 0; i < accentCodes.length; i++) {
      Locale locale = new Locale("en", accentCodes[i]);
      int result = tts.setLanguage(locale);
      if (result != TextToSpeech.LANG_MISSING_DATA &&
          result != TextToSpeech.LANG_NOT_SUPPORTED) {
        saveAccent(accentCodes[i], accentNames[i]);
        return;
      }
    }
    // Saving this marker makes onInit show "No accent found" on later starts instead of repeating
    // the search.
    prefs.edit().putString("chosen_accent", "no accent").apply();
    chosenAccentTextView.setText("No accent found");
  }

  /**
   * Saves the code and shows the name but does not touch the engine, so callers apply the locale
   * first.
   */
  public void saveAccent(String countryCode, String country) {
    prefs.edit().putString("chosen_accent", countryCode).apply();
    chosenAccentTextView.setText(country);
  }

  @Override
  public void onInit(int status) {
    if (status == TextToSpeech.SUCCESS) {
      ttsReady = true;
      statusTextView.setText(getString(AppResourceIds.StringRes.voice_over_is_prepared));
      accentLayout.setVisibility(View.VISIBLE);
      showSpeechRateControls();
      // There are three cases. Empty means no accent was ever chosen, so a default is searched
      // for. "no accent" means an earlier search found none. Any other value is a saved code that
      // is applied to the engine.
      final String chosenAccent = prefs.getString("chosen_accent", "");
      if (TextUtils.isEmpty(chosenAccent)) {
        chooseDefaultAccent();
      } else if (TextUtils.equals(chosenAccent, "no accent")) {
        chosenAccentTextView.setText("No accent found");
      } else {
        final Locale locale = new Locale("en", chosenAccent);
        tts.setLanguage(locale);
        final String chosenCountry = getAccentName(chosenAccent);
        chosenAccentTextView.setText(chosenCountry);
      }
    } else {
      statusTextView.setText(getString(AppResourceIds.StringRes.voice_over_could_not_prepare));
    }
  }

  @Override
  public void onResult(String chosenCountry) {
    // Maps the display name back to its code through the shared index, e.g. "India" gives 5, which
    // gives "IN".
    final int index = Arrays.asList(accentNames).indexOf(chosenCountry);
    final String countryCode = accentCodes[index];
    final Locale locale = new Locale("en", countryCode);
    final int result = tts.setLanguage(locale);
    // On rejection nothing is saved, so the previously stored accent remains in preferences.
    if (result == TextToSpeech.LANG_MISSING_DATA ||
        result == TextToSpeech.LANG_NOT_SUPPORTED) {
      Toast.makeText(this, "Chosen accent is not supported", Toast.LENGTH_SHORT).show();
    } else {
      saveAccent(countryCode, chosenCountry);
    }
  }
}
